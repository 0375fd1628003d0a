/*
 * Small working replacement for ExoMedia's AudioPlayer (com.devbrackets.android.exomedia; no
 * registry serves the 4.x line the app was written against). Only the members the app calls. It
 * hands on to the platform's android.media.MediaPlayer: the ExoPlayer MediaSource it is given only
 * names the media, whose URI the platform player opens.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;
import com.google.android.exoplayer2.source.MediaSource;

public class AudioPlayer {
    private final Context mContext;
    private final MediaPlayer mPlayer = new MediaPlayer();
    private float mSpeed = 1.0f;

    public AudioPlayer(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    public void setWakeMode(Context context, int mode) {
        mPlayer.setWakeMode(context, mode);
    }

    public void setOnBufferUpdateListener(OnBufferUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener((mp, percent) -> listener.onBufferingUpdate(percent));
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(mp -> listener.onCompletion());
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mPlayer.setOnErrorListener((mp, what, extra) ->
                listener.onError(new Exception("media player error " + what + ", " + extra)));
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(mp -> listener.onPrepared());
    }

    public void setOnSeekCompletionListener(OnSeekCompletionListener listener) {
        mPlayer.setOnSeekCompleteListener(mp -> listener.onSeekComplete());
    }

    /**
     * Opens uri, or when it is null the URI of the media source.
     */
    public void setDataSource(Uri uri, MediaSource mediaSource) {
        if (uri == null) {
            uri = mediaSource.getMediaItem().playbackProperties.uri;
        }
        try {
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                mPlayer.setDataSource(uri.getPath());
            } else {
                mPlayer.setDataSource(mContext, uri);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        mPlayer.start();
        applySpeed();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void stopPlayback() {
        mPlayer.stop();
    }

    public void reset() {
        mPlayer.reset();
    }

    public void release() {
        mPlayer.release();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public void seekTo(long milliseconds) {
        mPlayer.seekTo((int) milliseconds);
    }

    /**
     * The speed is kept and applied while playing (the platform player would start playing if it
     * were given a speed while paused).
     */
    public boolean setPlaybackSpeed(float speed) {
        mSpeed = speed;
        return !mPlayer.isPlaying() || applySpeed();
    }

    private boolean applySpeed() {
        try {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public float getPlaybackSpeed() {
        return mSpeed;
    }
}
