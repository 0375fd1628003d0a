/*
 * Media browser service that owns the app's MediaSessionCompat and forwards every session command
 * to a Playback object. A controller callback on the same session reacts to state changes by
 * updating the notification, the foreground status, a Wi-Fi lock for streams and the
 * headphone-unplug receiver. A one-second scheduled tick posts work to a main-thread Handler:
 * progress on each tick, a save on every fifth tick, and a stop once the sleep-timer deadline has
 * passed. Once one of these receivers pauses playback on headphone unplug, it can arm a second
 * receiver that resumes play on re-plug. onDestroy stops the tick and releases the session, lock
 * and receivers.
 */
package com.melrolin.media;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.melrolin.Preferences;
import com.melrolin.R;
import com.melrolin.media.playback.Playback;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;

public class PlaybackService extends MediaBrowserServiceCompat {

	@Deprecated
	private static final String AVRCP_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
	@Deprecated
	private static final String AVRCP_META_CHANGED = "com.android.music.metachanged";
	
	/**
	 * Static copy of the session token, set in onCreate, so other code can reach the newest
	 * session without binding.
	 */
	public static MediaSessionCompat.Token token;
	
	private boolean isDestroyed;

	/**
	 * Tick counter, only changed on the scheduler thread; it drives the every-fifth-second save.
	 */
	private int ticks;

	private Playback playback;

	public boolean isDestroyed() {
		return isDestroyed;
	}

	private MediaSessionCompat mediaSession;
	private NotificationBuilder notificationBuilder;
	private NotificationManagerCompat notificationManager;
	private Context context;
	private BecomingNoisyReceiver becomingNoisyReceiver;
	private AudioJackPluginBroadcastReceiver audioJackPluginReceiver;
	private WifiManager.WifiLock wifiLock;
	/**
	 * True once the controller callback has promoted the service. It keeps startForegroundService
	 * from repeating and lets STATE_NONE stop the service only once.
	 */
	private boolean shouldBeForegroundService;
	private Handler handler;
	private ScheduledExecutorService scheduler;

	@Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();

		notificationManager = NotificationManagerCompat.from(context);
		notificationBuilder = new NotificationBuilder(context);
		// Created in onCreate with no looper argument, so it runs posted work on the thread that
		// runs onCreate.
		handler = new Handler();
		// A single thread means ticks never overlap one another.
		scheduler = Executors.newSingleThreadScheduledExecutor();

        mediaSession = new MediaSessionCompat(context, "melrolin 1");

        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setActive(true);
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
				| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		// With peripherals turned off the session gets no media button receiver. Otherwise button
		// intents restart this service.
		if (Preferences.getDisablePeripherals(getApplicationContext())){
			// Peripherals disabled: no media button receiver at all
			mediaSession.setMediaButtonReceiver(null);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O on, the PendingIntent starts the service as a foreground service;
			// onStartCommand then calls startForeground as that start requires.
			mediaSession.setMediaButtonReceiver(PendingIntent.getForegroundService(this,
					0,
					new Intent(context, PlaybackService.class),
					0));
		} else {
	        mediaSession.setMediaButtonReceiver(PendingIntent.getService(this, 0, new Intent(context, PlaybackService.class), 0));
		}

        mediaSession.setSessionActivity(PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 0));
		mediaSession.getController().registerCallback(new MediaControllerCallback());

        token = mediaSession.getSessionToken();
	    // Built only after the session exists and its callback flags are set, because Playback
	    // receives the session itself.
	    playback = new Playback(mediaSession, context, this);
		mediaSession.setRatingType(RatingCompat.RATING_3_STARS);
        mediaSession.setCallback(new MediaSessionCallback());

	    // Each receiver builds its own controller from the session token to send transport
	    // commands.
	    becomingNoisyReceiver = new BecomingNoisyReceiver(context, mediaSession.getSessionToken());
	    audioJackPluginReceiver = new AudioJackPluginBroadcastReceiver(context, mediaSession.getSessionToken());

	    wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "wlock");

		// Starts one second after onCreate and repeats every second. Each Playback call is posted
		// to the handler, so Playback is only touched on the handler's thread.
		scheduler.scheduleAtFixedRate(() -> {

			handler.post(() -> {
				playback.notifyProgress();
			});

			ticks++;


			// ticks 5, 10, 15 … match, so progress is saved about every five seconds.
			if (ticks % 5 == 0) {
				handler.post(() -> {
					playback.saveProgress();
				});
			}

			// Long.MAX_VALUE means no sleep timer. Once wall-clock time passes the deadline,
			// playback stops and the deadline is reset to that value.
			if(Playback.sleep != Long.MAX_VALUE && System.currentTimeMillis() > Playback.sleep){
				handler.post(() -> {
					playback.handleStop();
					Playback.sleep = Long.MAX_VALUE;
					Toast.makeText(context, context.getString(R.string.paused_by_sleeptimer), Toast.LENGTH_LONG).show();
				});
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * Registered only after a noisy-audio pause when the resume-after-plugin preference is on. On
	 * a plug event it resumes play and unregisters itself, so it acts once.
	 */
	private class AudioJackPluginBroadcastReceiver extends BroadcastReceiver {
		private MediaControllerCompat controller;
		private final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		private boolean isRegistered;

		public AudioJackPluginBroadcastReceiver(Context context, MediaSessionCompat.Token token){
			try {
				controller = new MediaControllerCompat(context, token);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Headset plug is a sticky broadcast, so registering delivers the current state at
			// once. Skipping that initial delivery keeps playback from resuming just because a
			// headset was already in.
			if (intent != null && !isInitialStickyBroadcast() && Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				// A missing extra gives -1. Only 1 (plugged) is handled, and an unplug (0) is
				// ignored.
				int state = intent.getIntExtra("state", -1);
				intent.getStringExtra("name");
				switch (state) {
					case 1: // plugged
						MediaControllerCompat.TransportControls controls = controller.getTransportControls();
						controls.play();
						unregister();
						break;
				}

			}
		}

		public void register() {
			// The flag makes repeated register or unregister calls harmless; unregistering a
			// receiver that is not registered would throw.
			if (!isRegistered) {
				getApplicationContext().registerReceiver(this, intentFilter);
				isRegistered = true;
			}
		}
		public void unregister() {
			if (isRegistered) {
				getApplicationContext().unregisterReceiver(this);
				isRegistered = false;
			}
		}
	}

	/**
	 * Pauses through the transport controls when audio is about to become noisy, e.g. headphones
	 * pulled. It then arms the plug receiver if the user wants playback to resume.
	 */
	private class BecomingNoisyReceiver extends BroadcastReceiver {
		private MediaControllerCompat controller;
		private final IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		private boolean isRegistered;

		public BecomingNoisyReceiver(Context context, MediaSessionCompat.Token token){
			try {
				controller = new MediaControllerCompat(context, token);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && !isInitialStickyBroadcast() && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				controller.getTransportControls().pause();
				if (Preferences.getResumeAfterPlugin(context)) {
					audioJackPluginReceiver.register();
				}
			}
		}

		public void register() {
			if (!isRegistered) {
				getApplicationContext().registerReceiver(this, intentFilter);
				isRegistered = true;
			}
		}
		public void unregister() {
			if (isRegistered) {
				getApplicationContext().unregisterReceiver(this);
				isRegistered = false;
			}
		}
	}


	private class MediaControllerCallback extends MediaControllerCompat.Callback {
		@SuppressLint("WrongConstant")
		private void updateNOtification(PlaybackStateCompat playbackState, MediaMetadataCompat mediaMetadata){

			if (mediaSession == null) {
				return;
			}

			if (mediaMetadata == null){
				mediaMetadata = mediaSession.getController().getMetadata();
			}

            int state = playbackState.getState();
			Notification notification = null;
			// No notification is built for STATE_NONE; that branch only tears down.
			if(state != STATE_NONE){
                notification = notificationBuilder.buildNotification(mediaSession);
			}

			// The Wi-Fi lock is taken only for stream metadata ("isstream" equal to "true") while
			// playing or buffering. It is released in every other state, paused included.
			if (state == STATE_PLAYING || state == STATE_BUFFERING) {
				if (!wifiLock.isHeld()) {
					if (mediaMetadata != null && "true".equals(mediaMetadata.getString("isstream"))) {
						wifiLock.acquire();
					}
				}
			} else {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}

			// Playing, buffering and paused keep the service in the foreground. The first such
			// state starts the service and calls startForeground; later states only refresh the
			// notification. STATE_NONE unregisters the noisy receiver and, if promoted, removes
			// the notification and stops the service. Other states leave the foreground status as
			// it is.
			switch (state) {
				case STATE_PLAYING:
				case STATE_BUFFERING:
				case STATE_PAUSED:
					becomingNoisyReceiver.register();
					if (!shouldBeForegroundService) {
						shouldBeForegroundService = true;
						ContextCompat.startForegroundService(context, new Intent(context, PlaybackService.class));
						startForeground(NotificationBuilderKt.NOTIFICATION_ID, notification);
					} else {
						if (notification != null) {
							notificationManager.notify(NotificationBuilderKt.NOTIFICATION_ID, notification);
						}
					}
					break;
				case STATE_NONE:
					becomingNoisyReceiver.unregister();
					if (shouldBeForegroundService) {
						stopForeground(true);
						shouldBeForegroundService = false;
						stopSelf();
					}
					break;
			}
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {
            // Metadata changes are ignored until the controller has a playback state, since the
            // update needs one.
            if (mediaSession != null && mediaSession.getController() != null
                    && mediaSession.getController().getPlaybackState() != null) {
				updateNOtification(mediaSession.getController().getPlaybackState(), mediaMetadata);

            }
		}

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			updateNOtification(state, null);
		}
	}


	@Deprecated
	private void bluetoothNotifyChange(String what, SongInfo songInfo) {
		if(songInfo!=null) {
            Intent intent = new Intent(what);
            intent.putExtra("id", songInfo.id);
            intent.putExtra("artist", songInfo.artist);
            intent.putExtra("album", songInfo.artist);
            intent.putExtra("track", songInfo.title);
            intent.putExtra("playing", songInfo.isPlaying);
			intent.putExtra("duration", songInfo.duration);
            sendBroadcast(intent);
		}
	}

	@Override
	public void onDestroy() {
		// The Wi-Fi lock is released first; release would throw if the lock were not held, hence
		// the check.
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		isDestroyed = true;

		// The tick is stopped before Playback is released, so no further progress or save work
		// gets scheduled against it.
		scheduler.shutdown();
		playback.release();
		notificationManager.cancel(NotificationBuilderKt.NOTIFICATION_ID);
		mediaSession.setActive(false);
		mediaSession.release();
		// Both unregister calls are no-ops when the receiver was never registered.
		audioJackPluginReceiver.unregister();
		becomingNoisyReceiver.unregister();

		super.onDestroy();
	}

    private class MediaSessionCallback extends MediaSessionCompat.Callback {

		@Override
		public void onCustomAction(String action, Bundle extras) {
			switch(action){
				case "resetspeed":
					playback.handleResetSpeed();
					break;
				case "increasespeed":
					playback.handleIncreaseSpeed();
					break;
				case "realnext":
					playback.handleSkipToNext();
					break;
			}
			super.onCustomAction(action, extras);
		}

		@Override
		public void onFastForward() {
			playback.handleFastForward();
		}

		@Override
		public void onPause() {
			playback.handlePause();
		}

		@Override
		public void onPlay() {
			playback.handlePlay();
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			playback.handlePlayFromId(mediaId);
		}

		@Override
		public void onRewind() {
			playback.handleRewind();
		}

		@Override
		public void onSeekTo(long pos) {
			playback.handleSeekTo(pos);
		}

        @Override
		public void onSkipToNext() {
			// With the forward/rewind preference on, the skip buttons seek within the track
			// instead of changing tracks.
			if (Preferences.actAsFwdRew(context)) {
                playback.handleFastForward();
            } else {
                playback.handleSkipToNext();
            }
		}

		@Override
		public void onSkipToPrevious() {
			if (Preferences.actAsFwdRew(context)) {
                playback.handleRewind();
            } else {
                playback.handleSkipToPrevious();
            }
		}

		@Override
		public void onStop() {
			playback.handleStop();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Promotes the service at once with the current notification, as a start through
		// startForegroundService requires. The intent is then handed to MediaButtonReceiver, which
		// sends any media button KeyEvent to the session; ke is null for other intents.
		startForeground(NotificationBuilderKt.NOTIFICATION_ID, notificationBuilder.buildNotification(mediaSession));
		KeyEvent ke = MediaButtonReceiver.handleIntent(mediaSession, intent);
        Timber.d("onStartCommand %s %s %s %s", intent, flags, startId, ke);
        return super.onStartCommand(intent, flags, startId);
	}

	@Nullable
	@Override
	public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
		// Every client gets the same root, MediaBrowserHelper's menu.
		return MediaBrowserHelper.getRoot();
	}

	@Override
	public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
		// The root and every id under it are MediaBrowserHelper's tree.
		MediaBrowserHelper.loadChildren(context, parentId, result);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Removing the app's task, e.g. swiping it away, stops playback.
		playback.handleStop();
	}
}
