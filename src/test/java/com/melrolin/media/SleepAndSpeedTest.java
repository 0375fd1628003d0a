/*
 * Starts an episode through a controller, then checks the sleep timer and the playback speed
 * through the reported playback state and Playback's static members. The sleep test sets the timer
 * from the settings screen and moves Playback.sleep back instead of waiting. The speed test goes
 * on to the next downloaded episode to see whether the speed is kept.
 */
package com.melrolin.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;

import android.preference.Preference;
import android.support.v4.media.session.MediaControllerCompat;

import com.melrolin.Host;
import com.melrolin.Preferences;
import com.melrolin.R;
import com.melrolin.media.playback.Playback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The sleep timer from the settings, and the playback speed.
 */
public class SleepAndSpeedTest extends MediaTest {

    /**
     * Starts the service and waits for STATE_PLAYING, so each test begins with playback running.
     */
    private MediaControllerCompat play(long episode) {
        startService();
        MediaControllerCompat controller = controller();
        controller.getTransportControls().playFromMediaId(String.valueOf(episode), null);
        waitForState(controller, STATE_PLAYING);
        return controller;
    }

    @Test
    public void sleepTimerSetInTheSettingsStopsPlaybackWhenItRunsOut() throws Exception {
        MediaControllerCompat controller = play(library()[0]);
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference sleep = settings.findPreference("sleep");
        long before = System.currentTimeMillis();
        sleep.performClick(settings.getPreferenceScreen());
        // Playback.sleep holds the wall-clock stop time in milliseconds; one click puts it 15
        // minutes, 900000 ms, ahead of the click, with a second of tolerance.
        assertEquals(before + 15 * 60000, Playback.sleep, 1000);

        // A quarter of an hour later (the service checks the timer once a second).
        Playback.sleep -= 15 * 60000;
        // Taking the same 900000 ms off puts the deadline at about now, so the stop comes without
        // a real wait.
        Host.waitFor(() -> state(controller) == STATE_NONE);
        assertEquals(app.getString(R.string.paused_by_sleeptimer), ShadowToast.getTextOfLatestToast());
        // Long.MAX_VALUE marks the timer as off again once it has fired.
        assertEquals(Long.MAX_VALUE, Playback.sleep);
    }

    @Test
    public void fasterSpeedReachesThePlayerStaysForTheNextEpisodeAndResets() throws Exception {
        long[] ids = library();
        download(ids[0], 1);
        download(ids[1], 2);
        MediaControllerCompat controller = play(ids[0]);
        // Two increases from 1.0 reach 1.4, so each step adds 0.2.
        controller.getTransportControls().sendCustomAction("increasespeed", null);
        controller.getTransportControls().sendCustomAction("increasespeed", null);
        idle(0);
        assertEquals(1.4f, controller.getPlaybackState().getPlaybackSpeed(), 0.001f);

        controller.getTransportControls().sendCustomAction("realnext", null);
        Host.waitFor(() -> "Second Watch".equals(title(controller)) && state(controller) == STATE_PLAYING);
        assertEquals(1.4f, controller.getPlaybackState().getPlaybackSpeed(), 0.001f);
        controller.getTransportControls().sendCustomAction("resetspeed", null);
        idle(0);
        assertEquals(1.0f, controller.getPlaybackState().getPlaybackSpeed(), 0f);
        // After resetspeed, the app-wide value from Playback.getPlaybackSpeed is back to 1.0 as
        // well, not only the speed in the session's state.
        assertEquals(1.0f, Playback.getPlaybackSpeed(app), 0f);
    }
}
