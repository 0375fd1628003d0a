/*
 * Tests the playback notification, headphone broadcasts and audio focus on a running
 * PlaybackService. play parses the library, writes a 50x50 PNG into the external cache as the
 * channel's cover, binds the service and plays the oldest episode. It also sets the service and
 * controller fields, so every test calls it first. notification returns the one posted with id 42,
 * and buttons joins its action titles. tap sends an action's PendingIntent, finds the media-button
 * start among the recorded service starts, and passes it to the bound service's onStartCommand.
 */
package com.melrolin.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;

import com.melrolin.Host;
import com.melrolin.R;

import org.junit.Test;

/**
 * The playback notification and its buttons, headphones and audio focus.
 */
public class NotificationTest extends MediaTest {
    private PlaybackService service;
    private MediaControllerCompat controller;

    private void play() throws Exception {
        long episode = library()[0];
        // The channel's cover as the app caches it.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(app.getExternalCacheDir(),
                "http://example.org/night.png".hashCode() + ".png"))) {
            android.graphics.Bitmap.createBitmap(50, 50, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        service = startService();
        controller = controller();
        controller.getTransportControls().playFromMediaId(String.valueOf(episode), null);
        waitForState(controller, STATE_PLAYING);
    }

    private Notification notification() {
        // Looks up the notification posted with id 42, which is null until the service has posted
        // it.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
    }

    private String buttons() {
        StringBuilder s = new StringBuilder();
        // Each action title is followed by '|', so the whole button row can be compared as one
        // string.
        for (Notification.Action a : notification().actions) s.append(a.title).append('|');
        return s.toString();
    }

    /** A tap on a notification button as the system delivers it: the broadcast, then the service start. */
    private void tap(int button) throws Exception {
        // Sending the action's PendingIntent delivers the broadcast, and idle(0) then runs its
        // handling on the main looper.
        notification().actions[button].actionIntent.send();
        idle(0);
        // The service also starts itself when it goes to the foreground.
        Intent start;
        // Recorded service starts are taken one at a time until a media-button start turns up,
        // which skips the service's own foreground start.
        do {
            start = Host.startedService(PlaybackService.class);
        } while (!Intent.ACTION_MEDIA_BUTTON.equals(start.getAction()));
        // The media-button intent is handed to the service instance the test holds, with start id
        // 2.
        service.onStartCommand(start, 0, 2);
        // Idling a second runs what the service posted in response to the button.
        idle(1000);
    }

    @Test
    public void notificationShowsTheEpisodeAndItsButtonsPauseAndStopPlayback() throws Exception {
        play();
        // Waits until the episode's title reaches the notification, which then also carries the
        // show name.
        Host.waitFor(() -> notification() != null
                && "First Light".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE))));
        assertEquals("Night Shift", String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The large icon comes from the cover PNG written in play.
        assertNotNull(notification().getLargeIcon());
        // While playing, the buttons are rewind, pause and forward, so index 1 is pause.
        assertEquals(app.getString(R.string.rwd) + "|" + app.getString(R.string.pause) + "|" + app.getString(R.string.fwd) + "|", buttons());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        tap(1);
        assertEquals(STATE_PAUSED, state(controller));
        // While paused, the buttons are play and power, so the second tap at index 1 is power.
        assertEquals(app.getString(R.string.play) + "|" + app.getString(R.string.power) + "|", buttons());
        tap(1);
        assertEquals(STATE_NONE, state(controller));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unpluggedHeadphonesPauseAndPluggingThemInResumesWhenSet() throws Exception {
        // With resume_after_noisy on, plugging in a headset should restart playback.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("resume_after_noisy", true).commit();
        play();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(STATE_PAUSED, state(controller));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.waitFor(() -> state(controller) == STATE_PLAYING);
    }

    @Test
    public void losingAudioFocusPausesAndOnlyAShortLossOrDuckResumesOnRegain() throws Exception {
        play();
        // The listener is taken from the last focus request the service made, so changes can be
        // sent straight to it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A duck-type loss pauses, and the following gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        idle(0);
        assertEquals(STATE_PAUSED, state(controller));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals(STATE_PLAYING, state(controller));
        // A transient loss followed by a gain also resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals(STATE_PLAYING, state(controller));
        // A permanent loss stays paused even after focus comes back.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals(STATE_PAUSED, state(controller));
    }
}
