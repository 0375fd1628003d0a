/*
 * Builds the main activity through Robolectric with the featured-podcasts intent and waits for the
 * dialog's list adapter. It then reads the adapter's series and checks their order and picked
 * state, taps a third row and presses continue. The test passes only when the channel table holds
 * all three feed links: the two campaign series and the trending one that was tapped.
 */
package com.melrolin.sponsored;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.models.playerfm.Series;
import com.melrolin.search.DirectoryAppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Featured podcasts, opened by the action the platform's notifications set: the running
 * campaigns' series (one of them promoted through an episode) first and picked, then the trending
 * ones; continue subscribes to the picked.
 */
public class FeaturedPodcastsTest extends DirectoryAppTest {
    @Test
    public void sponsoredSeriesComeFirstPickedAndThePickedAreSubscribed() {
        Host.bindPlaybackService();
        Melrolin main = Robolectric.buildActivity(Melrolin.class, new Intent("ACTION_SHOW_FEATURED_PODCASTS")).setup().get();
        // The dialog is looked up by the tag it was shown under. If no fragment carries that tag,
        // dialog is null and the next line throws a NullPointerException.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FeaturedPodcastsDialogFragment");
        ListView list = dialog.getDialog().findViewById(R.id.suggestions_list_series);
        // The test polls here rather than reading at once, because the adapter may still be unset
        // right after setup.
        Host.waitFor(() -> list.getAdapter() != null);
        List<Series> series = ((FeaturedPodcastsAdapter) list.getAdapter()).getSeries();

        // Comparing sets means the two campaign series may come in either order. Only the fact
        // that they fill the first two places is checked.
        assertEquals(new HashSet<>(Arrays.asList("Campfire Tales", "Cold Case Files")),
                new HashSet<>(Arrays.asList(series.get(0).title, series.get(1).title)));
        assertTrue(series.get(0).isSponsoredContent() && series.get(0).isSubscribed);
        assertTrue(series.get(1).isSponsoredContent() && series.get(1).isSubscribed);
        Series trending = series.get(2);
        // Index 2 must be neither sponsored nor subscribed, which makes it the first trending row.
        assertFalse(trending.isSponsoredContent() || trending.isSubscribed);

        // getView with a null convertView builds a new row for position 2, and that new row is
        // clicked rather than a child already on screen.
        list.getAdapter().getView(2, null, list).performClick();
        dialog.getDialog().findViewById(R.id.button_continue).performClick();
        // The count runs over three placeholders bound to the three currentURL values, so it
        // passes only when every picked feed is stored.
        Host.waitFor(() -> Host.count(DB.Channel.CONTENT_URI, "ch_feedlink IN (?, ?, ?)",
                series.get(0).currentURL, series.get(1).currentURL, trending.currentURL) == 3);
    }
}
