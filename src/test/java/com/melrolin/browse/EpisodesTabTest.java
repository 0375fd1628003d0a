/*
 * Checks the episodes tab against a library served by FeedServer. One test drives the real
 * activity through Screen and reads row texts after each menu or search action. The other runs the
 * queries Filter builds straight against the content provider. Both use markPlayed, which writes
 * ep_listened into the database, so the library must already be loaded when it runs.
 */
package com.melrolin.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.melrolin.AppTest;
import com.melrolin.FeedServer;
import com.melrolin.Filter;
import com.melrolin.FragmentEpisodes;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The episodes tab: all episodes newest first, new ones marked, with the filters of Filter
 * (hide played, search, category).
 */
public class EpisodesTabTest extends AppTest {
    private final Application app = Screen.app();

    /**
     * Sets ep_listened to 10000 on every episode with this title, which the hide-played filter
     * then treats as played; a title matching no row updates nothing and raises no error.
     */
    private void markPlayed(String title) {
        ContentValues played = new ContentValues();
        played.put("ep_listened", 10000);
        app.getContentResolver().update(DB.Episode.CONTENT_URI, played, "ep_title = ?", new String[]{title});
    }

    @Test
    public void episodesTabListsNewestFirstAndFiltersPlayedSearchAndCategory() throws Exception {
        try (FeedServer server = new FeedServer()) {
            // Loads the library first, since markPlayed matches existing rows by title; the
            // assertions below show Seeds in Garden Hour and both Tide episodes in Harbour Talk.
            ChannelsTabTest.library(server);
            markPlayed("High Tide");
            // Opens the activity on tab index 1; Screen.main also drains activities started at
            // launch.
            Melrolin activity = Screen.main(1);
            ListView list = Screen.fragment(activity, FragmentEpisodes.class).getListView();
            // Rows load asynchronously, so the order is compared only once all three rows are
            // present.
            Screen.settle(() -> Screen.texts(list, R.id.textView1).size() == 3);
            assertEquals(Arrays.asList("Seeds", "Low Tide", "High Tide"), Screen.texts(list, R.id.textView1));
            assertEquals(Arrays.asList("Garden Hour", "Harbour Talk", "Harbour Talk"), Screen.texts(list, R.id.textView3));
            // Episodes new since the last refresh carry a mark.
            assertTrue(Screen.texts(list, R.id.textView2).get(0).startsWith("• "));

            // Hide played is a toggle: the first pick drops High Tide, the one marked played, and
            // the second pick brings back all three rows.
            Screen.optionsMenu(activity, "Hide played");
            Screen.settle(() -> Screen.texts(list, R.id.textView1).equals(Arrays.asList("Seeds", "Low Tide")));
            Screen.optionsMenu(activity, "Hide played");
            Screen.settle(() -> Screen.texts(list, R.id.textView1).size() == 3);

            MenuItem search = Screen.find(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(), "Search");
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery("tide", false);
            // The lowercase query "tide" matches "Low Tide" and "High Tide" but not "Seeds", so
            // matching ignores case.
            Screen.settle(() -> Screen.texts(list, R.id.textView1).equals(Arrays.asList("Low Tide", "High Tide")));
            ((SearchView) search.getActionView()).setQuery("", false);

            // The query is cleared first so the category result is not also narrowed by the search
            // term.
            Screen.optionsMenu(activity, "Gardening");
            Screen.settle(() -> Screen.texts(list, R.id.textView1).equals(Arrays.asList("Seeds")));
            // texts skips header rows, so this child 0 is a heading showing the category, and
            // Seeds is the only data row.
            assertEquals("listing category Gardening", ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText());
        }
    }

    /**
     * Runs the filter's own URI, projection, selection, arguments and order, with getOrder given
     * null, and collects one column in cursor order.
     */
    private List<String> find(Filter filter, String column) {
        List<String> found = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(filter.getUri(), filter.getProjection(), filter.getSelection(),
                filter.getSelectionArgs(), filter.getOrder(null))) {
            while (c.moveToNext()) found.add(c.getString(c.getColumnIndex(column)));
        }
        return found;
    }

    /** The queries the filters build, as the play-from-search engine runs them. */
    @Test
    public void filtersSearchChannelsByTitleAndCombineCategoryPlayedAndSearch() throws Exception {
        try (FeedServer server = new FeedServer()) {
            ChannelsTabTest.library(server);
            // Reloads the category list after the feeds are parsed, so "Gardening" exists when
            // setCurrentTag is called.
            Filter.refreshTagList(app);
            Filter channels = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.channels, app);
            channels.setTextSearch("hour");
            assertEquals(Arrays.asList("Garden Hour"), find(channels, "ch_title"));
            channels.setCurrentTag("Gardening");
            channels.setTextSearch("a");
            // "a" also matches Harbour Talk, but the Gardening tag removes it, which shows that
            // tag and text search combine.
            assertEquals(Arrays.asList("Garden Hour"), find(channels, "ch_title"));

            Filter episodes = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.episodes, app);
            // Selection 1 hides played episodes: Seeds is found until markPlayed sets its
            // ep_listened, and then the same filter returns nothing.
            episodes.setCurrentSelection(1);
            episodes.setCurrentTag("Gardening");
            episodes.setTextSearch("see");
            assertEquals(Arrays.asList("Seeds"), find(episodes, "ep_title"));
            markPlayed("Seeds");
            assertEquals(Arrays.asList(), find(episodes, "ep_title"));
        }
    }
}
