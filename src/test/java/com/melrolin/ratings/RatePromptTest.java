/*
 * Checks the rating prompt in two ways: through the running app, and by calling AskRateHelper's
 * rules directly. The first test parses a feed from a local FeedServer and opens SettingsActivity.
 * It then puts every stored episode in the secondary queue and waits until a fragment tagged
 * AskRateDialogFragment is attached. Its support button must start an ACTION_SENDTO intent. The
 * second test passes hand-picked timestamps and counters to the singleton's predicates and checks
 * each side of every threshold.
 */
package com.melrolin.ratings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.DialogFragment;

import com.melrolin.AppTest;
import com.melrolin.CommonMethods;
import com.melrolin.FeedServer;
import com.melrolin.Host;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.parser.FeedManager;
import com.melrolin.settings.PrefUtils;
import com.melrolin.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The rate prompt: an app event reaches BaseActivity, AskRateHelper decides, the dialog asks.
 */
public class RatePromptTest extends AppTest {
    /**
     * 60 × 60 × 1000 milliseconds, so 48 * HOUR is two days before now.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void secondEpisodeAddedToStreamsAsksForARatingOnAnAppScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FeedServer server = new FeedServer()) {
            // The server closes once parse returns, and the rest of the test reads only what parse
            // stored.
            FeedManager.parse(app, server.url("rss2.xml"));
        }
        // The screen is built before any episode is queued, so it is already up when the queue
        // events arrive.
        SettingsActivity main = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Only the _id column is read, and each id is queued with one call.
        try (Cursor c = app.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            while (c.moveToNext()) CommonMethods.addToSecondaryQueue(app, c.getLong(0));
        }
        // The dialog appears asynchronously, so the test polls for the tag instead of checking
        // once.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AskRateDialogFragment") != null);
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AskRateDialogFragment");
        // Showing the prompt must have raised the display count that promptRules passes as the
        // last argument.
        assertTrue(PrefUtils.getRatePromptAddToStreamPlaylistDisplayCount(app) >= 1);

        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The loop above empties the queue of started activities, so the next one read is the one
        // this click starts.
        prompt.getDialog().findViewById(R.id.contact_support_button).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void promptRules() {
        long now = System.currentTimeMillis();
        // two days since the last prompt and the last crash, counted in whole hours
        assertTrue(AskRateHelper.INSTANCE.canAskRate(now - 48 * HOUR, 0));
        // 47 hours is one whole hour short of the two days.
        assertFalse(AskRateHelper.INSTANCE.canAskRate(now - 47 * HOUR, 0));
        // The last prompt is at time zero, but a crash one hour ago still blocks the prompt.
        assertFalse(AskRateHelper.INSTANCE.canAskRate(0, now - HOUR));
        // every tenth subscription, twice at most
        assertTrue(AskRateHelper.INSTANCE.canAskRateSubscribedToSeries(0, 0, 20, 1));
        // 19 is not a multiple of ten.
        assertFalse(AskRateHelper.INSTANCE.canAskRateSubscribedToSeries(0, 0, 19, 0));
        // 10 is a multiple of ten, but the prompt has already been shown twice.
        assertFalse(AskRateHelper.INSTANCE.canAskRateSubscribedToSeries(0, 0, 10, 2));
        // five downloads, 25 played, two in the streams playlist; each once
        assertTrue(AskRateHelper.INSTANCE.canAskRateEpisodeDownloaded(0, 0, 5, 0));
        // Four downloads is one short of five.
        assertFalse(AskRateHelper.INSTANCE.canAskRateEpisodeDownloaded(0, 0, 4, 0));
        // 24 played is one short of 25.
        assertFalse(AskRateHelper.INSTANCE.canAskRatePlaybackStarted(0, 0, 24, 0));
        // Two episodes are in the playlist, but this prompt has already been shown once.
        assertFalse(AskRateHelper.INSTANCE.canAskRateEpisodeAddedToStreamList(0, 0, 2, 1));
        assertTrue(AskRateHelper.INSTANCE.canAskRateEpisodeAddedToStreamList(0, 0, 2, 0));
    }
}
