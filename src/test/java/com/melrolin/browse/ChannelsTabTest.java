/*
 * Covers the channels tab of the main screen, which is page 0. The first test builds a two-channel
 * library and works through a channel's context menu, the category filter and unsubscribing. The
 * second checks what a row shows for a failed feed, a disabled channel and the latest-episode
 * sort. The third checks which episodes a bulk download offers. Dialogs and started intents are
 * read back from Robolectric's shadows right after each action, so every check must follow the
 * action that produced it.
 */
package com.melrolin.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melrolin.ActivityChanSettings;
import com.melrolin.ActivityTagEditor;
import com.melrolin.AppTest;
import com.melrolin.FeedServer;
import com.melrolin.FragmentChannels;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.parser.FeedManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The channels tab: subscribed channels with their new-episode counts and artwork, the category
 * filter, and the context menu of a channel.
 */
public class ChannelsTabTest extends AppTest {
    private final Application app = Screen.app();

    /** Harbour Talk (2 new episodes) and Garden Hour (1, in the category Gardening), with artwork. */
    static void library(FeedServer server) throws Exception {
        Application app = Screen.app();
        FeedManager.parse(app, server.url("rss2.xml"));
        FeedManager.parse(app, server.url("atom.xml"));
        ContentValues cover = new ContentValues();
        cover.put("ch_imageurl", server.url("cover.png"));
        // With a null selection the update sets the same cover on both channels.
        app.getContentResolver().update(DB.Channel.CONTENT_URI, cover, null, null);
        ContentValues tag = new ContentValues();
        // Links the category to Garden Hour by channel id, so this must run after both feeds are
        // parsed.
        tag.put("tg_feed", Screen.channelId("Garden Hour"));
        tag.put("tg_name", "Gardening");
        app.getContentResolver().insert(DB.Tag.CONTENT_URI, tag);
    }

    /**
     * Waits until at least one title is listed, because the fragment fills its list after it
     * starts.
     */
    private static ListView channels(Melrolin activity) {
        ListView list = Screen.fragment(activity, FragmentChannels.class).getListView();
        Screen.settle(() -> !Screen.texts(list, R.id.title).isEmpty());
        return list;
    }

    @Test
    public void channelsTabListsCountsAndArtworkFiltersByCategoryAndActsOnAChannel() throws Exception {
        try (FeedServer server = new FeedServer()) {
            library(server);
            Melrolin activity = Screen.main(0);
            ListView list = channels(activity);
            // Rows come in title order, and the new-episode counts line up with them: +1 for
            // Garden Hour and +2 for Harbour Talk.
            assertEquals(Arrays.asList("Garden Hour", "Harbour Talk"), Screen.texts(list, R.id.title));
            assertEquals(Arrays.asList("+1", "+2"), Screen.texts(list, R.id.textView7));
            ImageView cover = Screen.row(list, R.id.title, "Harbour Talk").findViewById(R.id.icon_series);
            Screen.settle(() -> cover.getDrawable() != null);

            // Refresh one: the episode gone from the library comes back from the feed.
            long harbour = Screen.channelId("Harbour Talk");
            // With Low Tide deleted, Harbour Talk has one episode left. The refresh is proven only
            // once the count is back to two.
            app.getContentResolver().delete(DB.Episode.CONTENT_URI, "ep_title = ?", new String[]{"Low Tide"});
            Screen.contextMenu(Screen.row(list, R.id.title, "Harbour Talk"), "Refresh");
            assertEquals("Refreshing Harbour Talk…", ShadowToast.getTextOfLatestToast());
            Screen.settle(() -> Host.count(DB.Episode.CONTENT_URI, "ep_parent = ?", String.valueOf(harbour)) == 2);

            Screen.contextMenu(Screen.row(list, R.id.title, "Harbour Talk"), "Share");
            Intent chooser = shadowOf(app).getNextStartedActivity();
            // Share goes through a chooser. The actual share intent is its EXTRA_INTENT, which
            // carries the feed link as text.
            assertEquals(server.url("rss2.xml"),
                    chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

            Screen.contextMenu(Screen.row(list, R.id.title, "Harbour Talk"), "Show description");
            assertEquals("Stories from the harbour.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

            Screen.contextMenu(Screen.row(list, R.id.title, "Harbour Talk"), "Bulk actions", "Download all");
            // The confirmation counts the episodes first. Both of Harbour Talk's episodes are
            // offered here, and OK starts the download service.
            Screen.settle(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                    .startsWith("Episodes to download: 2"));
            Screen.ok();
            // The check is made twice, matching the two episodes offered.
            assertTrue(Host.startedService(ServiceDownload.class).getBooleanExtra("download", false));
            assertTrue(Host.startedService(ServiceDownload.class).getBooleanExtra("download", false));

            Screen.contextMenu(Screen.row(list, R.id.title, "Harbour Talk"), "Bulk actions", "Mark all as played");
            Screen.settle(() -> "2 episodes marked as played".equals(ShadowToast.getTextOfLatestToast()));
            // Played is stored as ep_listened 10000, so both episodes must now hold that value.
            assertEquals(2, Host.count(DB.Episode.CONTENT_URI, "ep_listened = 10000"));

            Screen.contextMenu(Screen.row(list, R.id.title, "Harbour Talk"), "Categorize");
            Intent categorize = shadowOf(app).getNextStartedActivity();
            assertEquals(ActivityTagEditor.class.getName(), categorize.getComponent().getClassName());
            // The editor learns which channel to open from the "startID" extra, which holds the
            // channel id.
            assertEquals(harbour, categorize.getLongExtra("startID", 0));

            // Picking a category from the options menu filters the list to that category's
            // channels. It also puts a header line in the first row.
            Screen.optionsMenu(activity, "Gardening");
            Screen.settle(() -> Screen.texts(list, R.id.title).equals(Arrays.asList("Garden Hour")));
            assertEquals("listing category Gardening", ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText());

            // The settings of a channel listed under a category list the channels of that category.
            Screen.contextMenu(Screen.row(list, R.id.title, "Garden Hour"), "Settings");
            ActivityChanSettings settings = Screen.start(ActivityChanSettings.class, shadowOf(app).getNextStartedActivity());
            ListView rows = settings.findViewById(android.R.id.list);
            Screen.settle(() -> Screen.texts(rows, R.id.textView1).equals(Arrays.asList("Garden Hour")));

            // While filtered, the list holds only Garden Hour, so unsubscribing from it empties
            // the list. Its feed link then has no channel title.
            Screen.contextMenu(Screen.row(list, R.id.title, "Garden Hour"), "Unsubscribe");
            Screen.ok();
            Screen.settle(() -> Screen.texts(list, R.id.title).isEmpty());
            assertEquals(null, Host.channelTitle(server.url("atom.xml")));
        }
    }

    @Test
    public void rowsShowTheLoadErrorTheDisabledMarkOrTheLatestEpisodeTime() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("rss2.xml"));
            // Both auto-download and disabled are set, so the row has to choose between their
            // marks.
            ContentValues disabled = new ContentValues();
            disabled.put("ch_autod", 1);
            disabled.put("ch_disabled", 1);
            app.getContentResolver().update(DB.Channel.CONTENT_URI, disabled, null, null);
            ContentValues recent = new ContentValues();
            // (3 * 60 + 1) minutes is 181 minutes, or 10,860,000 ms before now. The extra minute
            // keeps the age past three hours, so the row shows "3h".
            recent.put("ep_pubtime", System.currentTimeMillis() - (3 * 60 + 1) * 60 * 1000);
            app.getContentResolver().update(DB.Episode.CONTENT_URI, recent, "ep_title = ?", new String[]{"Low Tide"});
            ContentValues waiting = new ContentValues();
            // This channel's title is the need_refresh string, and its feed link answers with a
            // server error. Parsing it therefore leaves no real title, only the error.
            waiting.put("ch_title", app.getString(R.string.need_refresh));
            waiting.put("ch_feedlink", server.url("fail"));
            app.getContentResolver().insert(DB.Channel.CONTENT_URI, waiting);
            FeedManager.parse(app, server.url("fail"));

            Melrolin activity = Screen.main(0);
            ListView list = channels(activity);
            // A channel that never loaded shows its feed link and the error, and offers to retry.
            View failed = Screen.row(list, R.id.title, server.url("fail"));
            assertEquals("Unable to load feed - Internal Server Error",
                    ((TextView) failed.findViewById(R.id.textView7)).getText().toString());
            Screen.contextMenu(failed);
            assertTrue(Screen.entries().contains("Retry refresh"));
            // The dialog is dismissed so that later lookups of the latest dialog do not find this
            // menu.
            ShadowAlertDialog.getLatestDialog().dismiss();
            // A disabled channel shows only the disabled mark, whatever else it asks for.
            View harbour = Screen.row(list, R.id.title, "Harbour Talk");
            assertEquals(View.GONE, harbour.findViewById(R.id.imageViewAutoDownload).getVisibility());
            assertEquals(View.VISIBLE, harbour.findViewById(R.id.imageViewDisabled).getVisibility());
            // Sorted by latest episode, a row shows how long ago its latest episode came out.
            Screen.optionsMenu(activity, "Latest episode");
            // Waits for the re-sort. Harbour Talk, whose latest episode is 181 minutes old, comes
            // first.
            Screen.settle(() -> Screen.texts(list, R.id.textView7).get(0).equals("3h"));
            assertEquals("Harbour Talk", Screen.texts(list, R.id.title).get(0));
        }
    }

    @Test
    public void bulkDownloadOffersOnlyUnqueuedEpisodesSinceTheChosenTime() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("rss2.xml"));
            ContentValues recent = new ContentValues();
            // Two days is 172,800,000 ms, which stays within int range. Low Tide falls inside the
            // last 7 days, and High Tide is expected to fall outside them.
            recent.put("ep_pubtime", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000);
            app.getContentResolver().update(DB.Episode.CONTENT_URI, recent, "ep_title = ?", new String[]{"Low Tide"});
            Melrolin activity = Screen.main(0);
            ListView list = channels(activity);
            // Without categories the options menu offers none.
            assertNull(Screen.find(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(), "Categories"));

            Screen.contextMenu(Screen.row(list, R.id.title, "Harbour Talk"), "Bulk actions", "Download last 7 days");
            Screen.settle(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                    .startsWith("Episodes to download: 1"));
            // Dismissed without confirming, so nothing is downloaded yet.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            ContentValues queued = new ContentValues();
            // A queued episode is left out of bulk download, so "Download all" now offers only
            // High Tide, and the started service gets High Tide's id.
            queued.put("ep_queue", 1);
            app.getContentResolver().update(DB.Episode.CONTENT_URI, queued, "ep_title = ?", new String[]{"Low Tide"});
            Screen.contextMenu(Screen.row(list, R.id.title, "Harbour Talk"), "Bulk actions", "Download all");
            Screen.settle(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                    .startsWith("Episodes to download: 1"));
            Screen.ok();
            assertEquals(Screen.episodeId("High Tide"), Host.startedService(ServiceDownload.class).getLongExtra("id", 0));
        }
    }
}
