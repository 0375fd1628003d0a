/*
 * Tests playback end to end through a MediaControllerCompat on the service's session token. Each
 * test builds the library, may fake downloads at queue positions, binds the service, then sends
 * transport controls and reads the state, metadata and position. idle moves the shadow player's
 * clock forward, so the asserted positions are exact millisecond values. Preferences are written
 * before the action that reads them, as with the skip amounts before playback and act_as_fwd_rwd
 * between two previous presses. Downloaded episodes follow their ep_queue order, and streamed
 * episodes follow their ep_playlist order.
 */
package com.melrolin.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.fragment.app.FragmentActivity;

import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.download.ServiceDownload;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Playing an episode: the episode screen's stream button, the session's transport controls, the
 * saved position, and what happens when an episode ends.
 */
public class PlaybackTest extends MediaTest {

    @Test
    public void streamButtonOfAnEpisodePlaysItThroughThePlaybackService() throws Exception {
        long episode = library()[0];
        startService();
        // button1 is the episode screen's stream button, and First Light is not downloaded here.
        FragmentActivity activity = pressOnEpisodeScreen(episode, R.id.button1);

        MediaControllerCompat controller = controller();
        waitForState(controller, STATE_PLAYING);
        assertEquals("First Light", title(controller));
        assertEquals("Night Shift", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The duration is LENGTH, the value the shadow player reports for every source.
        assertEquals(LENGTH, controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // The player runs: ten seconds on, it pauses there.
        idle(10000);
        controller.getTransportControls().pause();
        idle(0);
        // Ten seconds of idling from the start leaves the position at exactly 10000.
        assertEquals(10000, controller.getPlaybackState().getPosition());
        // The main screen comes forward with its player expanded.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(Melrolin.class.getName(), main.getComponent().getClassName());
        assertEquals(Melrolin.ACTION_SHOW_PLAYER, main.getAction());
    }

    @Test
    public void playFromSearchToMelrolinPlaysADownloadFirstThenAShowsNewestEpisodeAndAnEmptyQueryResumes() throws Exception {
        long[] ids = library();
        try (com.melrolin.FeedServer server = new com.melrolin.FeedServer()) {
            // dock.xml is parsed as well, so the "dock" query further down has a show to match.
            com.melrolin.parser.FeedManager.parse(app, server.url("dock.xml"));
        }
        download(ids[0], 1);
        startService();
        // "ight" is in First Light (downloaded) and Night Film (newer, not downloaded).
        Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "ight");
        // The search intent resolves to Melrolin through the manifest, so the system would route
        // it there.
        assertEquals(Melrolin.class.getName(), app.getPackageManager().resolveActivity(search, 0).activityInfo.name);
        ActivityController<Melrolin> main = Robolectric.buildActivity(Melrolin.class,
                new Intent(search).setClass(app, Melrolin.class)).setup();
        MediaControllerCompat controller = controller();
        // First Light plays, not the newer Night Film, because a downloaded match comes first.
        Host.waitFor(() -> "First Light".equals(title(controller)) && state(controller) == STATE_PLAYING);

        main.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "dock"));
        // A query that matches a show plays that show's newest episode, Mooring.
        Host.waitFor(() -> "Mooring".equals(title(controller)) && state(controller) == STATE_PLAYING);
        controller.getTransportControls().pause();
        waitForState(controller, STATE_PAUSED);
        // An empty query resumes the paused episode rather than starting a new one.
        main.newIntent(new Intent(search).putExtra(SearchManager.QUERY, ""));
        waitForState(controller, STATE_PLAYING);
        assertEquals("Mooring", title(controller));
    }

    @Test
    public void transportControlsSeekAndSkipByTheSettingsAmountsPauseAndStop() throws Exception {
        long episode = library()[0];
        download(episode, 1);
        // Skip amounts are stored as strings of milliseconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fwd_skip_amount", "20000")
                .putString("rwd_skip_amount", "5000").commit();
        startService();
        MediaControllerCompat controller = controller();
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        controls.playFromMediaId(String.valueOf(episode), null);
        waitForState(controller, STATE_PLAYING);
        // The episode has a download file, so the metadata marks it as not a stream.
        assertEquals("false", controller.getMetadata().getString("isstream"));

        controls.seekTo(30000);
        idle(0);
        assertEquals(30000, controller.getPlaybackState().getPosition());
        controls.fastForward();
        idle(0);
        // A fast forward from 30000 by 20000 gives 50000.
        assertEquals(50000, controller.getPlaybackState().getPosition());
        controls.rewind();
        idle(0);
        // A rewind from 50000 by 5000 gives 45000.
        assertEquals(45000, controller.getPlaybackState().getPosition());
        controls.pause();
        idle(0);
        assertEquals(STATE_PAUSED, state(controller));
        // Seeking while paused leaves it paused.
        controls.seekTo(40000);
        idle(0);
        assertEquals(40000, controller.getPlaybackState().getPosition());
        assertEquals(STATE_PAUSED, state(controller));
        controls.play();
        idle(0);
        assertEquals(STATE_PLAYING, state(controller));
        controls.stop();
        idle(0);
        // Stop ends in STATE_NONE, not paused.
        assertEquals(STATE_NONE, state(controller));
    }

    @Test
    public void nextAndPreviousWalkTheDownloadsQueueAndTheStreamsPlaylist() throws Exception {
        long[] ids = library();
        long first = ids[0], second = ids[1], video = ids[2];
        // Queue order: second, video, first. The video is passed over.
        File secondFile = download(second, 1);
        // The video sits between the two audio episodes in the queue, so next from Second Watch
        // skips it and lands on First Light.
        download(video, 2);
        File firstFile = download(first, 3);
        startService();
        MediaControllerCompat controller = controller();
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        controls.playFromMediaId(String.valueOf(second), null);
        waitForState(controller, STATE_PLAYING);
        // The player's next button.
        controls.sendCustomAction("realnext", null);
        Host.waitFor(() -> "First Light".equals(title(controller)) && state(controller) == STATE_PLAYING);
        // With next and previous acting as forward and rewind (the default), they seek.
        controls.seekTo(30000);
        idle(0);
        controls.skipToPrevious();
        idle(0);
        assertEquals("First Light", title(controller));
        // Previous from 30000 lands at 20000, a 10000 rewind, because this test sets no rewind
        // amount.
        assertEquals(20000, controller.getPlaybackState().getPosition());
        // With this preference off, previous moves back through the queue, from First Light at 3
        // past the video at 2 to Second Watch at 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("act_as_fwd_rwd", false).commit();
        controls.skipToPrevious();
        Host.waitFor(() -> "Second Watch".equals(title(controller)) && state(controller) == STATE_PLAYING);
        // Before the first there is nothing: playback stops.
        controls.skipToPrevious();
        // Second Watch is first in the queue, so previous has nowhere to go and playback stops.
        waitForState(controller, STATE_NONE);

        // Streams (not downloaded) walk the streams playlist instead.
        set(first, "ep_playlist", 2);
        set(second, "ep_playlist", 1);
        // Deleting the files and clearing the queue places turns both episodes into streams.
        assertTrue(secondFile.delete() && firstFile.delete());
        set(first, "ep_queue", null);
        set(second, "ep_queue", null);
        // Second Watch is at playlist place 1, so the next one is First Light at place 2.
        controls.playFromMediaId(String.valueOf(second), null);
        waitForState(controller, STATE_PLAYING);
        assertEquals("true", controller.getMetadata().getString("isstream"));
        controls.skipToNext();
        Host.waitFor(() -> "First Light".equals(title(controller)) && state(controller) == STATE_PLAYING);
    }

    @Test
    public void positionIsSavedWhilePlayingAndPlayResumesTheLastPlayedEpisodeThere() throws Exception {
        long episode = library()[1];
        PlaybackService service = startService();
        MediaControllerCompat controller = controller();
        controller.getTransportControls().playFromMediaId(String.valueOf(episode), null);
        waitForState(controller, STATE_PLAYING);
        controller.getTransportControls().seekTo(20000);
        // The position is written to ep_position while playing, without a pause or stop.
        Host.waitFor(() -> "20000".equals(column(episode, "ep_position")));
        assertEquals("3300", column(episode, "ep_listened"));
        assertEquals(episode, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastplayed", 0));
        // Destroying the service and binding a new one checks that play with no media id resumes
        // from lastplayed and the saved position.
        service.onDestroy();

        startService();
        MediaControllerCompat next = controller();
        next.getTransportControls().play();
        waitForState(next, STATE_PLAYING);
        assertEquals("Second Watch", title(next));
        assertEquals(20000, next.getPlaybackState().getPosition());
    }

    @Test
    public void anEndedEpisodeGoesForDeletionAndTheNextPlaysUnlessContinuousPlayIsOff() throws Exception {
        long[] ids = library();
        download(ids[0], 1);
        download(ids[1], 2);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("delete_when_listened", true).commit();
        startService();
        MediaControllerCompat controller = controller();
        controller.getTransportControls().playFromMediaId(String.valueOf(ids[0]), null);
        waitForState(controller, STATE_PLAYING);
        // One LENGTH of idling plays First Light from 0 to its end.
        idle(LENGTH);
        Host.waitFor(() -> "Second Watch".equals(title(controller)) && state(controller) == STATE_PLAYING);
        Intent[] delete = new Intent[1];
        // Recorded starts of ServiceDownload are polled until one appears, and it is the delete
        // request for the episode that ended.
        Host.waitFor(() -> (delete[0] = Host.startedService(ServiceDownload.class)) != null);
        assertTrue(delete[0].getBooleanExtra("delete", false));
        assertEquals(ids[0], delete[0].getLongExtra("id", 0));

        // With continuous_play off, the end of Second Watch stops playback, and the metadata still
        // names that episode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("continuous_play", false).commit();
        idle(LENGTH);
        waitForState(controller, STATE_NONE);
        assertEquals("Second Watch", title(controller));
    }
}
