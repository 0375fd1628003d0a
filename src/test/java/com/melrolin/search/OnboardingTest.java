/*
 * Drives OnboardingActivity against the directory server that DirectoryAppTest starts. topics
 * reads the pill texts in child order, and position finds a Series row by its title. The local
 * waitFor moves the main looper's clock forward 200 ms on every poll, so delayed posts run while
 * it waits. The main test picks the History topic, clears the suggestions, picks one podcast and
 * continues. It then expects Melrolin to start and exactly that channel to be stored. The other
 * tests cover starting offline and recreating the activity.
 */
package com.melrolin.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.customviews.CheckablePillView;
import com.melrolin.database.DB;
import com.melrolin.models.playerfm.Series;
import com.melrolin.onboarding.OnboardingActivity;
import com.melrolin.settings.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The first-run onboarding: topics for the user's country, suggestions for the picked topics, the
 * picked podcasts subscribed, then the main screen.
 */
public class OnboardingTest extends DirectoryAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The children are read in order, so a topic's index in the list is also its pill's child
     * index.
     */
    private static List<String> topics(OnboardingActivity activity) {
        ViewGroup pills = activity.findViewById(R.id.topics_flow_layout);
        List<String> topics = new ArrayList<>();
        for (int i = 0; i < pills.getChildCount(); i++) topics.add(((CheckablePillView) pills.getChildAt(i)).getText());
        return topics;
    }

    /**
     * Returns -1 when the adapter is null or no row matches. Rows that are not Series are never
     * compared.
     */
    private static int position(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Series && ((Series) adapter.getItem(i)).title.equals(title)) return i;
        }
        return -1;
    }

    /** Waits as Host.waitFor does, with the clock running (the onboarding posts work with delays). */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // Unlike a plain idle, each poll runs tasks that are due up to 200 ms later, so the
        // delayed work gets its turn.
        Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /**
     * idle runs only the tasks already due after the click and does not move the clock.
     */
    private static void click(OnboardingActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedTopicsSuggestPodcastsAndThePickedOnesAreSubscribed() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // The topics arrive asynchronously, so the test waits until the History pill exists.
        waitFor(() -> topics(activity).contains("History"));
        // The network is in the US: the topic only offered in other countries is left out.
        assertEquals("us", PrefUtils.getUserCountry(app));
        assertFalse(topics(activity).contains("Cricket"));

        ViewGroup pills = activity.findViewById(R.id.topics_flow_layout);
        // The index from topics(activity) matches this child's position, as that helper reads the
        // children in order.
        pills.getChildAt(topics(activity).indexOf("History")).performClick();
        click(activity, R.id.continue_button);
        // History has no recent episodes to ask for: its older podcasts are suggested too.
        ListView list = activity.findViewById(R.id.list_view);
        waitFor(() -> position(list, "Empires Retold") >= 0);

        // Clearing every suggestion first means the row clicked next is the only podcast
        // subscribed, which the count of 1 below depends on.
        click(activity, R.id.remove_all_button);
        // getView builds the row for that position, and clicking it selects the podcast.
        list.getAdapter().getView(position(list, "Empires Retold"), null, list).performClick();
        click(activity, R.id.continue_button);
        waitFor(activity::isFinishing);
        assertEquals(Melrolin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Host.count(DB.Channel.CONTENT_URI, null));
        // The single channel must carry the feed link the server gives for id 1010.
        assertEquals(1, Host.count(DB.Channel.CONTENT_URI, "ch_feedlink = ?", server.feed("1010")));
        assertTrue(PrefUtils.isPassedOnboarding(app));
    }

    @Test
    public void offlineItWaitsForTheNetworkBeforeLoadingTopics() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored once the offline case has been
        // checked.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Two seconds of looper time let the activity notice it is offline and post its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.alert_offline), ShadowToast.getTextOfLatestToast());
        assertTrue(topics(activity).isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast is what makes the activity load the topics.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> topics(activity).contains("News"));
    }

    @Test
    public void pagesShowAgainAfterTheScreenIsRecreated() {
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        waitFor(() -> topics(controller.get()).contains("History"));
        // recreate replaces the activity, and controller.get() then returns the new instance that
        // the next wait reads.
        controller.recreate();
        waitFor(() -> topics(controller.get()).contains("History"));
    }
}
