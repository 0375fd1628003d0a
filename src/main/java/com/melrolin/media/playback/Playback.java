/*
 * Drives audio episode playback for the playback service: wraps an AudioPlayer, keeps the media
 * session's state and metadata current, and reacts to player callbacks. Transport handlers act
 * only on a prepared player. Play with nothing prepared, play-from-id, next and previous each
 * start a TrackLoader task. prepareAndPlay sets the static songinfo, builds a progressive media
 * source for the stream URL or local file and prepares asynchronously. onPrepared then takes
 * focus, applies the stored speed, seeks to the saved position and reports playing. On completion
 * the file may be scheduled for deletion, and playback either skips to the next episode or stops.
 */
package com.melrolin.media.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.melrolin.App;
import com.melrolin.CommonMethods;
import com.melrolin.Preferences;
import com.melrolin.database.DB;
import com.melrolin.media.PlaybackService;
import com.melrolin.media.SongInfo;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;
import com.melrolin.utils.Events;
import de.greenrobot.event.EventBus;

public class Playback implements OnErrorListener,
        OnBufferUpdateListener,
        OnCompletionListener,
        OnPreparedListener,
        OnSeekCompletionListener {

    /**
     * Static, so other classes read the current track through it and currentId; null until the
     * first prepareAndPlay.
     */
    public static SongInfo songinfo;

    public static long currentId() {
        // Returns -1 when no track has been set.
        return (songinfo != null) ? songinfo.id : -1;
    }

    public static long sleep = Long.MAX_VALUE;

    /**
     * The stored playback speed, 1.0 when none is stored.
     */
    public static float getPlaybackSpeed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(PREFS_PLAYBACK_SPEED, 1.0f);
    }

    // id of the episode whose file is about to be deleted
    public static long sWillBeDeleted;

    /**
     * The default shared preferences key shared by every speed read and write in this class.
     */
    private static final String PREFS_PLAYBACK_SPEED = "playback_speed";

    private PlaybackService playbackService;
    private PlaybackStateCompat.Builder stateBuilder;
    private MediaMetadataCompat.Builder metadataBuilder;

    /**
     * True only from onPrepared until handleStop or onError; most handlers do nothing while it is
     * false.
     */
    private boolean isPrepared;
    private AudioFocusManager audiofocusManager;
    private AudioPlayer player;
    private AudioManager audioManager;

    private final MediaSessionCompat mediaSession;
    private final Context context;
    /**
     * Last percent reported, so repeated identical updates do not republish state.
     */
    private int buffer = 0;

    public Playback(MediaSessionCompat mediaSession, Context context, PlaybackService service) {

        this.mediaSession = mediaSession;
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        playbackService = service;
        audiofocusManager = new AudioFocusManager(audioManager, this);

        stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_STOP);
        // Publishes the advertised actions at once, before any track is loaded.
        mediaSession.setPlaybackState(stateBuilder.build());
        metadataBuilder = new MediaMetadataCompat.Builder();
    }

    /**
     * When the misbehave preference is set, focus is not requested and counts as granted.
     * Otherwise a refusal publishes STATE_ERROR with a message and refreshes metadata.
     */
    private boolean requestFocus() {

        boolean misbehave = Preferences.getAudioFocusMisbehave(context);
        if (misbehave) {
            return true;
        }

        if (!audiofocusManager.requestFocus()) {
            stateBuilder.setErrorMessage(0, "can't get audio focus");
            updateState(PlaybackStateCompat.STATE_ERROR);
            updateMetadata();
            return false;
        }
        return true;
    }

    @SuppressLint("WrongConstant")
    private void updateMetadata() {

        // Does nothing until a track has been set.
        if (mediaSession == null || songinfo == null) {
            return;
        }

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songinfo.artist);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songinfo.title);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (player != null) ? player.getDuration() : 0);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, songinfo.bitmap);
        // A custom key holding the string "true" or "false".
        metadataBuilder.putString("isstream", songinfo.isStream ? "true" : "false");
        mediaSession.setMetadata(metadataBuilder.build());
    }

    public void handleFastForward() {

        // assume that no track loaded if no player
        if (player == null || !isPrepared) {
            handlePlay();
        } else {
            long position = player.getCurrentPosition();
            // A position of 60000 plus an amount of 30000 seeks to 90000.
            position += Preferences.getFwdSkipAmount(context);
            player.seekTo(position);
        }
    }

    public void handleIncreaseSpeed() {

        float speed = PreferenceManager.getDefaultSharedPreferences(context).getFloat(PREFS_PLAYBACK_SPEED, 1.0f);
        // Each call adds 0.2 to the stored value, with no bound applied here: 1.0, then 1.2, then
        // 1.4.
        speed += 0.2f;
        // Without a player the new speed is only stored and takes effect in onPrepared.
        if (player != null)
            player.setPlaybackSpeed(speed);

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putFloat(PREFS_PLAYBACK_SPEED, speed).apply();
        // Republishes the current state so controllers see the new speed, which updateState reads
        // back.
        updateState(mediaSession.getController().getPlaybackState().getState());
    }

    public void handlePause() {

        if (player == null || !isPrepared) {
            return;
        }

        // The paused state is published before the player is paused.
        updateState(PlaybackStateCompat.STATE_PAUSED);
        player.pause();
    }

    public void handlePlay() {

        if (!requestFocus()) {
            return;
        }

        if (playbackService.isDestroyed()) {
            // Playback service is destroyed
            return;
        }

        // Nothing is prepared, so a TrackLoader is started with a null id.
        if (player == null || !isPrepared) {
            Long id = null;
            new TrackLoader(id, 0, this, context).execute();
            return;
        }

        player.start();
        updateState(PlaybackStateCompat.STATE_PLAYING);
    }

    public void handlePlayFromId(String id) {

        // The id is the row id used as media id by MediaItemLoader; a non-numeric string makes
        // Long.valueOf throw NumberFormatException.
        Long id_ = Long.valueOf(id);
        new TrackLoader(id_, 0, this, context).execute();
    }

    public void handleResetSpeed() {

        if (player != null)
            player.setPlaybackSpeed(1.0f);

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putFloat(PREFS_PLAYBACK_SPEED, 1.0f).apply();
        updateState(mediaSession.getController().getPlaybackState().getState());
    }

    public void handleRewind() {

        if (player == null || !isPrepared) {
            return;
        }

        long position = player.getCurrentPosition();
        position -= Preferences.getRwdSkipAmount(context);
        player.seekTo(position);
    }

    public void handleSeekTo(long position) {

        if (player == null || !isPrepared) {
            return;
        }

        player.seekTo(position);
    }

    public void handleSkipToNext() {

        // Ignored until a track with an id is loaded.
        if (songinfo == null || songinfo.id == null) {
            return;
        }

        new TrackLoader(songinfo, -16, this, context).execute();
    }

    public void handleSkipToPrevious() {

        if (songinfo == null || songinfo.id == null) {
            return;
        }

        new TrackLoader(songinfo, -32, this, context).execute();
    }

    public void handleStop() {

        // The state is cleared even when no player exists.
        updateState(PlaybackStateCompat.STATE_NONE);

        if (player != null) {
            // Cleared before stopping, so later handlers treat the player as unprepared; focus is
            // abandoned only when a player exists.
            isPrepared = false;
            player.stopPlayback();
            audiofocusManager.abandonAudioFocus();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public void notifyProgress() {

        if (player == null || !isPrepared || !player.isPlaying()) {
            return;
        }

        int current = mediaSession.getController().getPlaybackState().getState();
        // While playing, a buffering state flips back to playing; any other state is republished
        // unchanged so the position stays fresh.
        updateState(current == PlaybackStateCompat.STATE_BUFFERING ? PlaybackStateCompat.STATE_PLAYING : current);
    }

    @Override
    public void onBufferingUpdate(int percent) {

        // Acts only for a prepared stream, and only when the percent changed since the last call.
        if (buffer != percent && isPrepared
                && songinfo != null && songinfo.isStream) {

            // The player views read the buffered value as a percentage.
            stateBuilder.setBufferedPosition(percent);
            int current = mediaSession.getController().getPlaybackState().getState();
            // A change during playback shows as buffering until notifyProgress switches it back.
            updateState(current == PlaybackStateCompat.STATE_PLAYING ? PlaybackStateCompat.STATE_BUFFERING : current);
        }
        buffer = percent;
    }

    @Override
    public void onCompletion() {

        final boolean delete = Preferences.getDeleteWhenListened(context);
        // Deletion applies only to downloaded episodes and only when the preference is on.
        if (songinfo != null && !songinfo.isStream && delete) {
            sWillBeDeleted = songinfo.id;
            // Copied because songinfo is static and may point to another track before the thread
            // runs.
            final long id = songinfo.id;
            context.getContentResolver().notifyChange(
                    DB.Episode.CONTENT_URI, null);
            new Thread() {
                public void run() {
                    // The delete runs 2000 ms later on its own thread, and then the marker is
                    // reset to -1.
                    SystemClock.sleep(2000);
                    CommonMethods.deletePodcast(context, id);
                    sWillBeDeleted = -1;
                }
            }.start();
        }

        boolean next = Preferences.getContinuousPlay(context);
        // When continuous play is on, the skipping state is published and the next track loaded;
        // otherwise playback stops.
        if (next) {
            updateState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
            handleSkipToNext();
        } else
            handleStop();
    }

    @Override
    public boolean onError(Exception e) {

        // Clearing the flag makes transport handlers ignore the failed player; returning true
        // reports the error as handled.
        isPrepared = false;
        stateBuilder.setErrorMessage(0, e.getMessage());
        updateState(PlaybackStateCompat.STATE_ERROR);
        return true;
    }

    @Override
    public void onPrepared() {

        // If focus is refused here, the player stays unstarted and isPrepared stays false.
        if (!requestFocus()) {
            return;
        }

        isPrepared = true;
        songinfo.duration = (int) player.getDuration();
        int position = songinfo.position;
        context.getContentResolver().notifyChange(
                DB.Episode.CONTENT_URI, null);

        float playbackSpeed = 1.0f;
        // Below Jelly Bean the stored speed is ignored and 1.0 is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            playbackSpeed = PreferenceManager.getDefaultSharedPreferences(context)
                    .getFloat(PREFS_PLAYBACK_SPEED, 1.0f);
        }

        player.start();
        player.setPlaybackSpeed(playbackSpeed);

        int duration = (int) player.getDuration();
        boolean noduration = (duration == -1);
        // Resumes at the saved position unless it lies within 7000 ms of the end. For example,
        // with duration 600000 and position 595000 the gap is 5000, so playback starts from the
        // beginning. An unknown duration (-1) always resumes, and position 0 never seeks.
        boolean onbegin = noduration || ((duration - position) > 7000);
        if ((position != 0) && onbegin) {
            player.seekTo(position);
        }

        updateMetadata();
        updateState(PlaybackStateCompat.STATE_PLAYING);
        // Posted after the session already shows playing.
        EventBus.getDefault().post(new Events.PlaybackStarted());
    }

    @Override
    public void onSeekComplete() {
        // After a seek, the state follows whether the player is actually playing.
        updateState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
    }

    public void prepareAndPlay(SongInfo info) {

        // Once the service is gone, nothing is loaded and the state is cleared.
        if (playbackService.isDestroyed()) {
            updateState(PlaybackStateCompat.STATE_NONE);
            return;
        }

        if (info == null) {
            stateBuilder.setErrorMessage(0, "no track");
            updateState(PlaybackStateCompat.STATE_ERROR);
            updateMetadata();
            return;
        }

        // Set before preparation, so the session shows the new track's metadata while it buffers.
        songinfo = info;
        updateMetadata();

        // The existing player is reset and reused; the first call creates it and registers this
        // object for all five callbacks.
        if (player != null) {
            player.reset();
        } else {
            player = new AudioPlayer(context);
            player.setAudioStreamType(3);
            player.setWakeMode(context, 1);
            player.setOnErrorListener(this);
            player.setOnBufferUpdateListener(this);
            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);
            player.setOnSeekCompletionListener(this);
        }

        // Streams use their URL; downloaded files use the file path passed through Uri.encode.
        Uri uri = Uri.parse(info.isStream ? info.url
                : Uri.encode(info.filePath));

        // Produces DataSource instances through which media data is loaded.
        DefaultHttpDataSourceFactory httpDataSourceFactory =
                new DefaultHttpDataSourceFactory(
                        App.USER_AGENT,
                        null,
                        DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                        DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                        true);
        // Local URIs are read directly; http and https go through the factory above, whose last
        // argument allows redirects between the two protocols.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                context, null, httpDataSourceFactory);

        DefaultExtractorsFactory e = new DefaultExtractorsFactory();
        e.setMp3ExtractorFlags(1);
        ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory, e)
                .createMediaSource(MediaItem.fromUri(uri));
        player.setDataSource(null, source);

        // Buffering is reported until onPrepared or onError arrives.
        updateState(PlaybackStateCompat.STATE_BUFFERING);
        player.prepareAsync();
    }

    public void release() {

        // Focus is abandoned even when no player was ever created.
        audiofocusManager.abandonAudioFocus();

        if (player == null) {
            return;
        }
        player.release();
    }

    public void saveProgress() {

        if (player == null || !isPrepared) {
            return;
        }

        // Saves only a prepared track's id, position and duration, through a TrackSaver task.
        new TrackSaver(songinfo.id, player.getCurrentPosition(), player.getDuration(), context).execute();
    }

    public void updateState(int state) {

        // Reports position 0 and the stored speed unless a prepared player exists.
        long position = 0;
        if (isPrepared && player != null)
            position = player.getCurrentPosition();

        float playbackSpeed;
        if (isPrepared && player != null)
            playbackSpeed = player.getPlaybackSpeed();
        else
            playbackSpeed = getPlaybackSpeed(context);

        // The elapsed-realtime timestamp lets controllers extrapolate the position from the
        // reported speed.
        stateBuilder.setState(state, position, playbackSpeed, SystemClock.elapsedRealtime());
        mediaSession.setPlaybackState(stateBuilder.build());
    }
}
