/*
 * Builds the media-style notification that mirrors a media session's playback state. Each action
 * is built once per instance. On construction, the playback channel is created if the device runs
 * Android O or later and the channel is not yet registered. buildNotification reads the session's
 * current metadata and playback state through a fresh controller. It then picks pause-oriented or
 * play-oriented actions and returns a built notification for the caller to post.
 */
package com.melrolin.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.melrolin.R

const val NOW_PLAYING_CHANNEL: String =
  "com.melrolin.playing.debug"

const val NOTIFICATION_ID = 42

class NotificationBuilder(private val context: Context) {

  /**
   * Wraps a PlaybackStateCompat action code in a MediaButtonReceiver PendingIntent, so tapping the
   * button sends that media key back to the session. Label and icon are resource ids.
   */
  private val buildAction =
    { action: Int, label: Int, icon: Int, code: Long ->
      NotificationCompat.Action(
        icon, context.getString(label), MediaButtonReceiver.buildMediaButtonPendingIntent(
        context, code
      )
      )
    }
  /**
   * These action objects are shared by every notification this instance builds.
   */
  private val rewindAction =
    buildAction(0, R.string.rwd, R.drawable.ic_rew_36dp, PlaybackStateCompat.ACTION_REWIND)
  private val playAction =
    buildAction(0, R.string.play, R.drawable.ic_play_arrow_36dp, PlaybackStateCompat.ACTION_PLAY)
  private val pauseAction =
    buildAction(0, R.string.pause, R.drawable.ic_pause_36dp, PlaybackStateCompat.ACTION_PAUSE)
  private val forwardAction =
    buildAction(0, R.string.fwd, R.drawable.ic_ffwd_36dp, PlaybackStateCompat.ACTION_FAST_FORWARD)
  private val stopAction =
    buildAction(
      0, R.string.power,
      R.drawable.ic_power_settings_new_black_36dp, PlaybackStateCompat.ACTION_STOP
    )
  private val skipToPreviousAction =
    buildAction(
      0, R.string.skip_previous,
      R.drawable.ic_skip_previous_48dp, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
    )
  private val skipToNextAction =
    buildAction(
      0, R.string.skipnext,
      R.drawable.ic_skip_next_36dp, PlaybackStateCompat.ACTION_SKIP_TO_NEXT
    )

  /**
   * Used both as the cancel button intent and as the delete intent, so either path sends
   * ACTION_STOP.
   */
  private val stopPendingIntent =
    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)

  private val notificationManager =
    context.getSystemService(
      Context.NOTIFICATION_SERVICE
    ) as NotificationManager

  /**
   * This runs after the property initializers above, so notificationManager is already set when
   * the channel check uses it. Moving this block above that property would break the check.
   */
  init {
    if (shouldCreateNowPlayingChannel()) {
      createNowPlayingChannel()
    }
  }

  /**
   * Low importance keeps the channel silent. Public lock-screen visibility shows the playback
   * controls without unlocking.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  private fun createNowPlayingChannel() {
    val notificationChannel =
      NotificationChannel(
        NOW_PLAYING_CHANNEL, "Melrolin playback",
        NotificationManager.IMPORTANCE_LOW
      )
    notificationChannel.setShowBadge(false)
    notificationChannel.lockscreenVisibility =
      Notification.VISIBILITY_PUBLIC
    notificationManager.createNotificationChannel(
      notificationChannel
    )
  }

  /**
   * Whether notification channel exists
   *
   * @return Boolean
   */
  private fun nowPlayingChannelExists() =
    notificationManager.getNotificationChannel(NOW_PLAYING_CHANNEL) != null

  /**
   * Build a new media notification given a media session
   *
   * @param session
   * @return Notification
   */
  fun buildNotification(session: MediaSessionCompat): Notification {

    // A new controller per call means the result reflects the session's state at the moment of the
    // call.
    val mediaController = MediaControllerCompat(context, session)
    // Extract the MediaMetadata from the mediaController.metadata
    val mediaMetadata = mediaController.metadata
    // Metadata may be null, in which case the title, subtitle and large icon below are all set to
    // null.
    val mediaDescription = mediaMetadata
      ?.description
    // Pull the playback state from the mediaController
    val mediaControllerPlaybackState =
      mediaController.playbackState
    // Set notification builder options
    val notiBuilder =
      NotificationCompat.Builder(context, NOW_PLAYING_CHANNEL)
    val mediaStyle =
      MediaStyle()
    // Add and customize how the notification will behave
    // for actions when the user is viewing the notification
    mediaStyle.setCancelButtonIntent(stopPendingIntent)
    mediaStyle.setMediaSession(session.sessionToken)
    mediaStyle.setShowCancelButton(true)
    // If we are playing a track, customize the actions
    val isPlaying =
      mediaControllerPlaybackState.state == PlaybackStateCompat.STATE_BUFFERING ||
          mediaControllerPlaybackState.state == PlaybackStateCompat.STATE_PLAYING

    if (isPlaying) {
      notiBuilder.addAction(rewindAction)
      notiBuilder.addAction(pauseAction)
      notiBuilder.addAction(forwardAction)
      // Compact-view indexes follow addAction order: 0 rewind, 1 pause, 2 forward.
      mediaStyle.setShowActionsInCompactView(0, 1, 2)
    } else {
      notiBuilder.addAction(playAction)
      notiBuilder.addAction(stopAction)
      // Here index 0 is play and index 1 is stop, matching the two actions just added.
      mediaStyle.setShowActionsInCompactView(0, 1)
    }

    // Open the session activity when the notification is tapped
    notiBuilder.setContentIntent(mediaController.sessionActivity)
    notiBuilder.setContentTitle(mediaDescription?.title)
    notiBuilder.setContentText(mediaDescription?.subtitle)
    notiBuilder.setDeleteIntent(stopPendingIntent)
    notiBuilder.setLargeIcon(mediaDescription?.iconBitmap)
    notiBuilder.setOngoing(true)
    // The small icon shows play while playing or buffering, and pause otherwise.
    notiBuilder.setSmallIcon(
      if (isPlaying) R.drawable.ic_play_arrow_24dp
      else R.drawable.ic_pause_white_24dp
    )
    notiBuilder.setStyle(mediaStyle)
    notiBuilder.setShowWhen(false)
    // Priority applies only below Android O. From O onward, the channel's low importance governs
    // instead.
    notiBuilder.priority = NotificationCompat.PRIORITY_HIGH
    // Return the notification
    return notiBuilder.build()
  }

  /**
   * Check if channel requires creation
   *
   * @return Boolean
   */
  private fun shouldCreateNowPlayingChannel() =
    Build.VERSION.SDK_INT >=
        Build.VERSION_CODES.O &&
        !nowPlayingChannelExists()
}
