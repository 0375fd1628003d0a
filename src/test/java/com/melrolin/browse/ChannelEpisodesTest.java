/*
 * Subscribes to two feeds, gives every channel the same cover, and walks from the channels tab
 * into Night Shift's episode list and then into the details of its episode Owls. Along the way it
 * checks that artwork loads, that the played toggle works, and how the details page lays out the
 * show notes, the item line and the chapters. Each screen is started by hand from the last intent
 * the shadow application recorded, because a click only records the start.
 */
package com.melrolin.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melrolin.ActivityChanBrowser;
import com.melrolin.ActivityEpisodeBrowser;
import com.melrolin.AppTest;
import com.melrolin.FeedServer;
import com.melrolin.FragmentChannels;
import com.melrolin.FragmentEpisodeDetails;
import com.melrolin.FragmentEpisodesForChannel;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.parser.FeedManager;

import org.junit.Test;

import java.util.Arrays;

/**
 * A channel's episodes (ActivityChanBrowser) and an episode's details with its show notes and
 * chapters (ActivityEpisodeBrowser).
 */
public class ChannelEpisodesTest extends AppTest {
    private final Application app = Screen.app();

    @Test
    public void channelOpensOnItsEpisodesAndAnEpisodeOnItsShowNotesAndChapters() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("rss2.xml"));
            FeedManager.parse(app, server.url("chapters.xml"));
            ContentValues cover = new ContentValues();
            cover.put("ch_imageurl", server.url("cover.png"));
            // With a null selection the update applies to every channel row, so both channels
            // point at the same served cover.
            app.getContentResolver().update(DB.Channel.CONTENT_URI, cover, null, null);

            ListView channels = Screen.fragment(Screen.main(0), FragmentChannels.class).getListView();
            Screen.settle(() -> Screen.texts(channels, R.id.title).size() == 2);
            ImageView cover1 = Screen.row(channels, R.id.title, "Night Shift").findViewById(R.id.icon_series);
            // The cover is fetched after the row is bound, so waiting for a drawable proves it
            // came from the server.
            Screen.settle(() -> cover1.getDrawable() != null);
            Screen.click(channels, Screen.row(channels, R.id.title, "Night Shift"));

            ActivityChanBrowser browser = Screen.start(ActivityChanBrowser.class, shadowOf(app).getNextStartedActivity());
            Screen.settle(() -> ((ViewPager) browser.findViewById(R.id.pager)).getAdapter() != null);
            Screen.idle();
            FragmentEpisodesForChannel page = Screen.fragment(browser, FragmentEpisodesForChannel.class);
            assertEquals("Night Shift", ((TextView) page.getView().findViewById(R.id.textView1)).getText());
            ListView episodes = page.getListView();
            // Both titles must be listed, in exactly the order Owls then Bats.
            Screen.settle(() -> Screen.texts(episodes, R.id.textView1).equals(Arrays.asList("Owls", "Bats")));
            Screen.contextMenu(Screen.row(episodes, R.id.textView1, "Bats"), "Toggle played");
            // Toggling played stores 10000 in ep_listened, the same value the other tests use for
            // a played episode.
            assertEquals(Arrays.asList("10000"), Screen.column(DB.Episode.CONTENT_URI, "ep_listened", "ep_title = ?", null, "Bats"));
            Screen.click(episodes, Screen.row(episodes, R.id.textView1, "Owls"));

            Intent open = shadowOf(app).getNextStartedActivity();
            ActivityEpisodeBrowser details = Screen.start(ActivityEpisodeBrowser.class, open);
            Screen.settle(() -> ((ViewPager) details.findViewById(R.id.pager)).getAdapter() != null);
            Screen.idle();
            FragmentEpisodeDetails owls = Screen.fragment(details, FragmentEpisodeDetails.class);
            TextView notes = owls.getView().findViewById(R.id.textView3);
            // The notes are filled in after the page loads, so the check waits for non-empty text.
            Screen.settle(() -> notes.getText().length() > 0);
            String text = notes.getText().toString();
            assertTrue(text, text.startsWith("Watching the owls."));
            // The item line for Owls reads "Size: unknown".
            assertTrue(text, text.contains("Owls\nSize: unknown\n"));
            // Chapters follow a "Chapters" heading, one per line. The first one shows no time,
            // while later ones show hours and minutes, so 1h10m is seventy minutes in.
            assertTrue(text, text.contains("Chapters\nIntro\n0h5m Calls\n1h10m Dawn\n"));
            // No text containing "Broken" may appear anywhere in the notes.
            assertFalse(text, text.contains("Broken"));
            // The details also set an image for the episode.
            assertTrue(((ImageView) owls.getView().findViewById(R.id.imageView1)).getDrawable() != null);
        }
    }
}
