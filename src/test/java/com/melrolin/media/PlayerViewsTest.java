/*
 * Drives the player panels through Robolectric activities while the playback service runs,
 * checking that what the service reports shows on the panels and that the panels' buttons reach
 * the service. Each test fills the library and starts the service through MediaTest helpers before
 * it builds the main or fullscreen activity. Assertions on views that update later go through
 * Host.waitFor. The idle(...) calls separate a command from assertions that read its outcome
 * directly.
 */
package com.melrolin.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melrolin.ActivityFullscreen;
import com.melrolin.FragmentPlayerLarge;
import com.melrolin.FragmentPlayerMedium;
import com.melrolin.FragmentPlayerSmall;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player panels: small and medium in the main screen, large in the fullscreen screen.
 */
public class PlayerViewsTest extends MediaTest {

    /**
     * Looks the fragment up again on every call, because after a panel switch the container holds
     * a different fragment instance.
     */
    private static Fragment player(FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * String.valueOf turns a null text into the string "null", so polling conditions can call
     * equals before the view is filled without throwing.
     */
    private static String text(Fragment f, int id) {
        return String.valueOf(((TextView) f.getView().findViewById(id)).getText());
    }

    /**
     * Tells play from pause by the resource id the button's drawable was created from, read
     * through the Robolectric shadow, instead of comparing images.
     */
    private static int image(Fragment f) {
        return shadowOf(((ImageButton) f.getView().findViewById(R.id.playpausebutton)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Starts the service before building the main activity, so the service is already running when
     * the activity's setup completes.
     */
    private Melrolin main() {
        startService();
        return Robolectric.buildActivity(Melrolin.class).setup().get();
    }

    @Test
    public void smallPlayerPlaysTheLastEpisodeAndExpandsToTheMediumPlayerWithSeekBarSkipAndSpeed() throws Exception {
        long[] ids = library();
        download(ids[0], 1);
        download(ids[1], 2);
        // commit writes synchronously, unlike apply, so the activity built next reads ids[0] as
        // the last played episode and the small panel offers it before anything plays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastplayed", ids[0]).commit();
        Melrolin activity = main();
        Fragment small = player(activity, R.id.fragment1);
        assertTrue(small instanceof FragmentPlayerSmall);
        // Waits for the click listener as well as the play icon, because a click before the
        // listener is attached would do nothing.
        Host.waitFor(() -> image(small) == R.drawable.ic_play_arrow_36dp && small.getView().findViewById(R.id.playpausebutton).hasOnClickListeners());
        small.getView().findViewById(R.id.playpausebutton).performClick();
        Host.waitFor(() -> text(small, R.id.textView1).equals("First Light") && image(small) == R.drawable.ic_pause_white_36dp);

        // Clicking the panel's text area replaces the small panel with the medium one in the same
        // container.
        small.getView().findViewById(R.id.linearLayout4).performClick();
        idle(0);
        Fragment medium = player(activity, R.id.fragment1);
        assertTrue(medium instanceof FragmentPlayerMedium);
        Host.waitFor(() -> text(medium, R.id.textView1).equals("First Light"));
        SeekBar bar = medium.getView().findViewById(R.id.seekBar1);
        assertEquals(LENGTH, bar.getMax());
        idle(5000);
        // The seek bar counts milliseconds: after idle(5000), progress / 1000 is 5 and the elapsed
        // text reads 00:00:05, while the total reads 00:01:00.
        Host.waitFor(() -> bar.getProgress() / 1000 == 5);
        assertEquals("00:00:05", text(medium, R.id.textView2));
        assertEquals("00:01:00", text(medium, R.id.textView3));
        // Dragging the seek bar seeks where it is let go.
        SeekBar.OnSeekBarChangeListener drag = (SeekBar.OnSeekBarChangeListener) medium;
        drag.onStartTrackingTouch(bar);
        bar.setProgress(40000);
        drag.onStopTrackingTouch(bar);
        idle(1000);
        // The bar was released at 40000, and one more idled second gives 41 s, so the seek took
        // effect instead of playback going on from 5 s.
        Host.waitFor(() -> bar.getProgress() / 1000 == 41);
        // button2 skips back, and 41 s becoming 31 s shows a step of ten seconds.
        medium.getView().findViewById(R.id.button2).performClick();
        Host.waitFor(() -> bar.getProgress() / 1000 == 31);

        // button7 opens the speed menu; the shadow hands out the latest PopupMenu, and its
        // listener is called directly with item2 instead of tapping a row.
        medium.getView().findViewById(R.id.button7).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item2));
        idle(0);
        assertEquals("1.2x", text(medium, R.id.textView4));

        // button4 skips forward to the other downloaded episode, which the title change confirms.
        medium.getView().findViewById(R.id.button4).performClick();
        Host.waitFor(() -> text(medium, R.id.textView1).equals("Second Watch"));
        medium.getView().findViewById(R.id.playpausebutton).performClick();
        idle(0);
        // The medium panel uses the 48dp play icon, unlike the 36dp one on the small panel.
        assertEquals(R.drawable.ic_play_arrow_48dp, image(medium));
        assertEquals(STATE_PAUSED, state(controller()));
    }

    @Test
    public void carModeOpensTheFullscreenPlayerWithTheEpisodeDescriptionAndChapters() throws Exception {
        long episode = library()[0];
        Melrolin activity = main();
        // Playback starts through the controller and not through a panel, so the fullscreen screen
        // can only come from the car-mode broadcast.
        controller().getTransportControls().playFromMediaId(String.valueOf(episode), null);
        waitForState(controller(), STATE_PLAYING);
        app.sendOrderedBroadcast(new Intent(UiModeManager.ACTION_ENTER_CAR_MODE), null);
        idle(0);
        Intent fullscreen = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started earlier, so recorded starts are taken one by one
        // until the fullscreen one appears; a null ends the loop and fails the next assertion.
        while (fullscreen != null && !fullscreen.getComponent().getClassName().equals(ActivityFullscreen.class.getName())) {
            fullscreen = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(fullscreen);

        // The recorded intent is handed to the built activity, so it starts with what the app
        // requested.
        FragmentActivity screen = Robolectric.buildActivity(ActivityFullscreen.class, fullscreen).setup().get();
        // The large panel sits directly in the activity's content root, not in a layout container.
        Fragment large = player(screen, android.R.id.content);
        assertTrue(large instanceof FragmentPlayerLarge);
        // Only the description is waited for; once it is there, the title is asserted without
        // waiting.
        Host.waitFor(() -> text(large, R.id.textView6).equals("The first episode."));
        assertEquals("First Light", text(large, R.id.textView1));
        Spinner chapters = large.getView().findViewById(R.id.spinner1);
        assertEquals(View.VISIBLE, chapters.getVisibility());
        assertEquals(2, chapters.getAdapter().getCount());
    }

    @Test
    public void anErrorStaysOnThePlayerUntilPlaybackGoesOn() throws Exception {
        long episode = library()[0];
        Melrolin activity = main();
        Fragment small = player(activity, R.id.fragment1);
        MediaControllerCompat controller = controller();
        ShadowAudioManager audio = shadowOf(app.getSystemService(android.media.AudioManager.class));
        // The next audio focus request is set to fail, so the play command ends in an error and
        // not in playback.
        audio.setNextFocusRequestResponse(android.media.AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        controller.getTransportControls().playFromMediaId(String.valueOf(episode), null);
        TextView status = small.getView().findViewById(R.id.textView5);
        Host.waitFor(() -> status.getVisibility() == View.VISIBLE);
        // Five more seconds pass to show that time alone does not clear the error.
        idle(5000);
        assertEquals("can't get audio focus", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        // The button keeps the play icon because playback never began.
        assertEquals(R.drawable.ic_play_arrow_36dp, image(small));

        // With focus granted, playing the same episode again hides the status line and the
        // controller reaches STATE_PLAYING.
        audio.setNextFocusRequestResponse(android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        controller.getTransportControls().playFromMediaId(String.valueOf(episode), null);
        Host.waitFor(() -> status.getVisibility() == View.GONE);
        assertEquals(STATE_PLAYING, state(controller));
    }

    @Test
    public void mainScreenOpenedToShowThePlayerExpandsItAndItsSeekBarShowsHowMuchOfAStreamIsLoaded() throws Exception {
        long episode = library()[0];
        // A one-element array holds the MediaPlayer the service creates, because the lambda cannot
        // assign a local variable.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        startService();
        controller().getTransportControls().playFromMediaId(String.valueOf(episode), null);
        waitForState(controller(), STATE_PLAYING);
        // The ACTION_SHOW_PLAYER intent opens the main screen with the medium panel already in
        // place.
        Melrolin activity = Robolectric.buildActivity(Melrolin.class,
                new Intent(app, Melrolin.class).setAction(Melrolin.ACTION_SHOW_PLAYER)).setup().get();
        Fragment medium = player(activity, R.id.fragment1);
        assertTrue(medium instanceof FragmentPlayerMedium);
        SeekBar bar = medium.getView().findViewById(R.id.seekBar1);
        Host.waitFor(() -> bar.getMax() == LENGTH);

        idle(10000);
        // The buffering listener is read from the MediaPlayer's private field by reflection and
        // called by hand to stand for stream loading.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player[0], "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player[0], 50);
        idle(0);
        // 50 percent loaded becomes half the seek bar's maximum, shown as secondary progress.
        assertEquals(LENGTH / 2, bar.getSecondaryProgress());
        // Paused, more loading leaves it paused.
        controller().getTransportControls().pause();
        idle(0);
        buffering.onBufferingUpdate(player[0], 60);
        idle(0);
        assertEquals(STATE_PAUSED, state(controller()));
    }
}
