/*
 * Exercises the streams playlist tab by queuing episodes through ep_playlist and opening the tab
 * through Screen. It then acts on the list by dragging, through the action-mode menu and through
 * the options menu. After each step it waits for the screen to update (shows). Where order
 * matters, it also reads the saved order back from the database (stored), so both the list and
 * ep_playlist are checked. playlist must run first because it sets the activity field used for
 * options menu picks.
 */
package com.melrolin.browse;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.ListView;

import com.melrolin.AppTest;
import com.melrolin.FeedServer;
import com.melrolin.FragmentSecondPlaylist;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.parser.FeedManager;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The streams playlist tab: reorder by dragging, by moving to the top and by sorting; remove;
 * clear.
 */
public class StreamsPlaylistTest extends AppTest {
    private final Application app = Screen.app();
    /**
     * Set by playlist and still null before it runs.
     */
    private Melrolin activity;

    /** The three episodes queued in this order, with the streams playlist tab shown. */
    private ListView playlist(FeedServer server, String... order) throws Exception {
        // Both feeds are parsed before queuing because the update below finds rows by title.
        FeedManager.parse(app, server.url("rss2.xml"));
        FeedManager.parse(app, server.url("atom.xml"));
        for (int i = 0; i < order.length; i++) {
            ContentValues queued = new ContentValues();
            // Gives positions 1000, 2000 and 3000 in argument order; for example, the third title
            // gets 3000, so ep_playlist ascending reproduces the order given.
            queued.put("ep_playlist", 1000 * (i + 1));
            app.getContentResolver().update(DB.Episode.CONTENT_URI, queued, "ep_title = ?", new String[]{order[i]});
        }
        // Committed synchronously before the activity is built, so the tab sees the preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("playlist_streams", true).commit();
        activity = Screen.main(3);
        ListView list = Screen.fragment(activity, FragmentSecondPlaylist.class).getListView();
        // Waits until the rows match the queued order before any test step runs.
        Screen.settle(() -> Screen.texts(list, R.id.textView1).equals(Arrays.asList(order)));
        return list;
    }

    private static void shows(ListView list, String... titles) {
        Screen.settle(() -> Screen.texts(list, R.id.textView1).equals(Arrays.asList(titles)));
    }

    /**
     * Titles of queued episodes in ascending ep_playlist order; rows with null ep_playlist are off
     * the playlist and left out.
     */
    private static List<String> stored() {
        return Screen.column(DB.Episode.CONTENT_URI, "ep_title", "ep_playlist IS NOT NULL", "ep_playlist ASC");
    }

    @Test
    public void streamsPlaylistIsReorderedAndEmptiedAsTheUserAsks() throws Exception {
        try (FeedServer server = new FeedServer()) {
            ListView list = playlist(server, "High Tide", "Low Tide", "Seeds");
            ((DragSortListView) list).moveItem(0, 2);
            // Dragging row 0 to position 2 moves High Tide to the end, and stored() shows the new
            // order is written back to the database.
            shows(list, "Low Tide", "Seeds", "High Tide");
            assertEquals(Arrays.asList("Low Tide", "Seeds", "High Tide"), stored());

            // Checks High Tide at position 2; item9 brings it back to the top.
            ActionMode mode = Screen.check(list, 2);
            mode.getMenu().performIdentifierAction(R.id.item9, 0);
            shows(list, "High Tide", "Low Tide", "Seeds");
            // Each mode is finished before the next check, so a new action mode starts.
            mode.finish();

            mode = Screen.check(list, 1);
            // item1 removes the checked row, Low Tide at position 1.
            mode.getMenu().performIdentifierAction(R.id.item1, 0);
            shows(list, "High Tide", "Seeds");
            mode.finish();

            mode = Screen.check(list, 0);
            // item11 empties the whole playlist although only one row is checked, and stored()
            // finds nothing queued.
            mode.getMenu().performIdentifierAction(R.id.item11, 0);
            shows(list);
            assertEquals(Collections.emptyList(), stored());
        }
    }

    @Test
    public void sortingRewritesTheOrderAndSelectListenedPicksTheNearlyFinished() throws Exception {
        try (FeedServer server = new FeedServer()) {
            ContentValues finished = new ContentValues();
            finished.put("ep_listened", 9500);
            ContentValues half = new ContentValues();
            half.put("ep_listened", 4500);
            ListView list = playlist(server, "Seeds", "High Tide", "Low Tide");
            app.getContentResolver().update(DB.Episode.CONTENT_URI, finished, "ep_title = ?", new String[]{"High Tide"});
            app.getContentResolver().update(DB.Episode.CONTENT_URI, half, "ep_title = ?", new String[]{"Low Tide"});
            // Waits until the third text reads 95% and 45% played for ep_listened 9500 and 4500.
            Screen.settle(() -> Screen.texts(list, R.id.textView3)
                    .equals(Arrays.asList("Garden Hour", "95% played", "45% played")));

            // Sorting by release date also rewrites ep_playlist, as stored() confirms with High
            // Tide, Low Tide, Seeds.
            Screen.optionsMenu(activity, "Release date");
            shows(list, "High Tide", "Low Tide", "Seeds");
            assertEquals(Arrays.asList("High Tide", "Low Tide", "Seeds"), stored());

            // Seeds at position 2 is checked, but item4 replaces the check with the nearly
            // finished High Tide (95%); Low Tide at 45% is not picked, so item1 removes only High
            // Tide.
            ActionMode mode = Screen.check(list, 2);
            mode.getMenu().performIdentifierAction(R.id.item4, 0);
            mode.getMenu().performIdentifierAction(R.id.item1, 0);
            shows(list, "Low Tide", "Seeds");
        }
    }
}
