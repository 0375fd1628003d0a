/*
 * Exercises ActivitySubscribe's search tab against the directory server from DirectoryAppTest.
 * fragment looks through the fragment manager for a type, and results waits until the podlist
 * fragment has a view. titles collects each row map's "title" into a sorted set. search fills the
 * search field and taps confirm. The tests subscribe from a search, check the list shown before
 * any search, and check an empty query and a search that fails.
 */
package com.melrolin.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melrolin.Host;
import com.melrolin.R;
import com.melrolin.RefreshIntentService;
import com.melrolin.database.DB;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.subscribe.search.SearchFragment;
import com.melrolin.subscribe.search.SearchFragmentPodlist;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The subscribe screen's search tab: searching the directory and subscribing to a podcast found,
 * and the list of popular and matching podcasts it shows before a search.
 */
public class SearchTest extends DirectoryAppTest {

    private static ActivitySubscribe searchTab() {
        return Robolectric.buildActivity(ActivitySubscribe.class).setup().get();
    }

    /**
     * Returns the first fragment of that type, or null when none is attached.
     */
    private static <T extends Fragment> T fragment(ActivitySubscribe activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static ListView results(ActivitySubscribe activity) {
        // getListView needs the fragment's view, so the wait requires both the fragment and its
        // view.
        Host.waitFor(() -> fragment(activity, SearchFragmentPodlist.class) != null
                && fragment(activity, SearchFragmentPodlist.class).getView() != null);
        return fragment(activity, SearchFragmentPodlist.class).getListView();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> titles(ListView list) {
        // A TreeSet makes the comparisons ignore row order and collapses duplicate titles.
        Set<String> titles = new TreeSet<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // The adapter's rows are string maps, which the unchecked cast relies on.
            titles.add(((Map<String, String>) adapter.getItem(i)).get("title"));
        }
        return titles;
    }

    private static void search(ActivitySubscribe activity, String query) {
        SearchFragment search = fragment(activity, SearchFragment.class);
        ((EditText) search.getView().findViewById(R.id.search_edit_text)).setText(query);
        search.getView().findViewById(R.id.search_confirm).performClick();
        // The button takes the next tap once the looper has run (ButterKnife's debouncing).
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFindsPodcastsAndSubscribesToThePickedOne() {
        ActivitySubscribe activity = searchTab();
        search(activity, "ember audio");
        ListView list = results(activity);
        // The list must hold exactly these two titles, not just include them.
        Host.waitFor(() -> titles(list).equals(Set.of("Campfire Tales", "Cold Case Files")));

        // The two rows can come in either order. If row 0 is Cold Case Files it is used, otherwise
        // row 1.
        int row = ((Map<?, ?>) list.getAdapter().getItem(0)).get("title").equals("Cold Case Files") ? 0 : 1;
        // The row's button1 subscribes to that podcast.
        list.getAdapter().getView(row, null, list).findViewById(R.id.button1).performClick();
        Intent[] refresh = new Intent[1];
        // A lambda cannot assign a local variable, so a one-element array carries out the started
        // intent.
        Host.waitFor(() -> (refresh[0] = Host.startedService(RefreshIntentService.class)) != null);
        // The service start is only recorded, so the test runs the refresh itself with that same
        // intent.
        Robolectric.buildIntentService(RefreshIntentService.class, refresh[0]).create().handleIntent();
        // After the refresh, the channel stored for feed 1016 has its title from the feed.
        assertEquals("Cold Case Files", Host.channelTitle(server.feed("1016")));
    }

    @Test
    public void beforeASearchTheTabListsPopularPodcastsAndOnesLikeTheSubscriptions() {
        // The subscription is inserted directly through the content provider, before the tab
        // opens.
        ContentValues values = new ContentValues();
        values.put("ch_title", "Circuit Board");
        values.put("ch_feedlink", server.feed("1008"));
        RuntimeEnvironment.getApplication().getContentResolver().insert(DB.Channel.CONTENT_URI, values);

        ListView list = results(searchTab());
        // The ten most subscribed with an episode in the last 15 days, and the other technology podcast.
        Host.waitFor(() -> !titles(list).isEmpty());
        // Eleven titles, compared as sorted sets.
        assertEquals(new TreeSet<>(Set.of("Morning Brief", "Cold Case Files", "Laugh Track", "Circuit Board",
                "Final Whistle", "Better Habits", "Capital Desk", "Campfire Tales", "Tagesblick", "Lab Notes",
                "Open Source Hour")), titles(list));
    }

    @Test
    public void anEmptyQueryIsRefusedAndAFailedSearchEndsWithAnEmptyList() {
        ActivitySubscribe activity = searchTab();
        ListView list = results(activity);
        Host.waitFor(() -> !titles(list).isEmpty());

        // An empty query shows no progress dialog and keeps the earlier list.
        search(activity, "");
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(titles(list).isEmpty());

        // With the server closed, the next search fails.
        server.close();
        search(activity, "ember audio");
        // The search still shows a progress dialog, and the test waits for it to close before
        // checking that the list is now empty.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        Host.waitFor(() -> !progress.isShowing());
        assertTrue(titles(list).isEmpty());
    }
}
