/*
 * Contract for a video player that takes a URI or file path and has play, pause, stop and release
 * controls. It reports position, duration, state and volume, and notifies a registered listener of
 * lifecycle events. The play, replay and mute controls can each be switched on or off.
 */
package ads.player;

import android.net.Uri;

public interface VideoPlayer2 extends MediaComponent {
    /**
     * Every callback passes the player, so one listener can tell apart several players.
     */
    public static interface VideoPlayerListener {
        public void onPrepared(VideoPlayer2 player);
        public void onVolumeChanged(VideoPlayer2 player, float volume);
        public void onProgressChanged(VideoPlayer2 player, int progress);
        public void onPlay(VideoPlayer2 player);
        public void onPause(VideoPlayer2 player);
        public void onSeekComplete(VideoPlayer2 player);
        public void onCompletion(VideoPlayer2 player);
        public void onStop(VideoPlayer2 player);
        public void onBuffering(VideoPlayer2 player);
        public void onError(VideoPlayer2 player);
        public void onRelease(VideoPlayer2 player);
    }

    void setVideoUri(Uri uri);
    void setListener(VideoPlayerListener listener);
    void setVideoPath(String path);

    void play();
    void pause();
    void stop();
    void release();

    int getCurrentPosition();
    int getDuration();
    /**
     * State is an integer code whose values the implementation defines.
     */
    int getState();

    float getVolume();

    void setPlayButtonEnabled(boolean enabled);
    void setReplayButtonEnabled(boolean enabled);
    void setMuteToggleEnabled(boolean enabled);
}
