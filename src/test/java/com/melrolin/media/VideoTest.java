/*
 * Opens video episodes from the episode screen and checks the VideoPlayer activity that starts.
 * Played in the app, the video streams in the app's video view and the audio playback stops. A
 * downloaded video is instead handed to another app through a view intent. Both tests store a
 * saved position of 30000 ms first and check what leaving the screen does with it.
 */
package com.melrolin.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.fragment.app.FragmentActivity;

import com.melrolin.Host;
import com.melrolin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/**
 * Video episodes: played in the app's video screen or handed to another app.
 */
public class VideoTest extends MediaTest {

    /**
     * Takes the next activity started from the given screen and fails unless it is VideoPlayer.
     */
    private static Intent started(FragmentActivity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void videoFromTheEpisodeScreenStopsTheAudioResumesWhereItWasAndSavesOnLeave() throws Exception {
        long[] ids = library();
        long video = ids[2];
        set(video, "ep_position", 30000);
        startService();
        MediaControllerCompat audio = controller();
        audio.getTransportControls().playFromMediaId(String.valueOf(ids[0]), null);
        waitForState(audio, STATE_PLAYING);

        // button1 plays in the app; the audio episode started above must be stopped once
        // VideoPlayer is set up.
        Intent intent = started(pressOnEpisodeScreen(video, R.id.button1));
        ActivityController<VideoPlayer> screen = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        idle(0);
        assertEquals(STATE_NONE, state(audio));
        ModifiedVideoView view = screen.get().findViewById(R.id.videoView1);
        ShadowVideoView shadow = shadowOf(view);
        Host.waitFor(() -> "http://example.org/night/3.mp4".equals(shadow.getVideoURIString()));
        // The shadow video view never prepares by itself, so its duration is set and its prepared
        // listener called by hand; the view then sits at the saved 30000 ms and plays.
        shadow.setDuration(90000);
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(30000, view.getCurrentPosition());
        assertTrue(view.isPlaying());

        view.seekTo(45000);
        screen.pause();
        // Pausing the activity writes the view's position, 45000, to the episode row; the write is
        // waited for and not read at once.
        Host.waitFor(() -> "45000".equals(column(video, "ep_position")));
        assertEquals("5000", column(video, "ep_listened"));
    }

    @Test
    public void downloadedVideoGoesToAnotherAppAsItsFile() throws Exception {
        long video = library()[2];
        File file = download(video, 1);
        set(video, "ep_position", 30000);
        // button2 hands the episode to another app; the screen finishes by itself after starting
        // the view intent.
        Intent intent = started(pressOnEpisodeScreen(video, R.id.button2));
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        VideoPlayer screen = controller.get();
        Host.waitFor(screen::isFinishing);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file goes out as a content URI, not as a file path, with the downloaded file's name
        // as its last segment and a generic video type.
        assertEquals("content", view.getData().getScheme());
        assertEquals(file.getName(), view.getData().getLastPathSegment());
        assertEquals("video/*", view.getType());
        // Leaving the finished screen keeps the episode's saved position (saving runs on its own thread).
        controller.pause().stop().destroy();
        // The pause gives the saving thread time to run; 30000 unchanged shows that the handed-off
        // video did not overwrite the saved position.
        Thread.sleep(300);
        assertEquals("30000", column(video, "ep_position"));
    }
}
