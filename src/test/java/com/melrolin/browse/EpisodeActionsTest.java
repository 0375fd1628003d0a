/*
 * Works with the two Harbour Talk episodes across three screens: the episodes tab (page 1) of the
 * main screen, the episode details, and the downloads tab (page 2). The first test runs each list
 * action, then the details buttons, then deletes a downloaded file. The second covers streaming a
 * video and playing externally with and without a file. The third opens the details of an episode
 * that has no description. A downloaded episode is set up by creating an empty file at the path
 * built from its address and stored hash, and by setting ep_queue.
 */
package com.melrolin.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melrolin.ActivityChanBrowser;
import com.melrolin.ActivityEpisodeBrowser;
import com.melrolin.App;
import com.melrolin.AppTest;
import com.melrolin.FeedServer;
import com.melrolin.FragmentDownloads;
import com.melrolin.FragmentEpisodeDetails;
import com.melrolin.FragmentEpisodes;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.media.VideoPlayer;
import com.melrolin.parser.FeedManager;
import com.melrolin.utils.Misc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Collections;

/**
 * What can be done with an episode from the lists and the details: mark played and unplayed,
 * add to the streams playlist, share, stream, download, delete the downloaded file.
 */
public class EpisodeActionsTest extends AppTest {
    private final Application app = Screen.app();

    /**
     * Reads one episode's ep_listened as text: null means not played, and "10000" means marked
     * played.
     */
    private String listened(long id) {
        return Screen.value(DB.Episode.CONTENT_URI, id, "ep_listened");
    }

    @Test
    public void episodeActionsFromTheListsAndTheDetails() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("rss2.xml"));
            // commit writes synchronously, so the preference is stored before any screen reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("playlist_streams", true).commit();
            long low = Screen.episodeId("Low Tide");
            Melrolin activity = Screen.main(1);
            ListView list = Screen.fragment(activity, FragmentEpisodes.class).getListView();
            Screen.settle(() -> Screen.texts(list, R.id.textView1).size() == 2);

            // Toggling twice returns to the start: first "10000", then null. Unplaying therefore
            // clears the column instead of storing zero.
            Screen.contextMenu(Screen.row(list, R.id.textView1, "Low Tide"), "Toggle played");
            assertEquals("10000", listened(low));
            Screen.contextMenu(Screen.row(list, R.id.textView1, "Low Tide"), "Toggle played");
            assertEquals(null, listened(low));

            Screen.contextMenu(Screen.row(list, R.id.textView1, "Low Tide"), "Download");
            // Download goes to the service with the episode id and a download flag set to true.
            Intent download = Host.startedService(ServiceDownload.class);
            assertEquals(low, download.getLongExtra("id", 0));
            assertTrue(download.getBooleanExtra("download", false));

            Screen.contextMenu(Screen.row(list, R.id.textView1, "Low Tide"), "Stream");
            // Streaming audio opens the main activity rather than a separate player.
            Intent stream = shadowOf(app).getNextStartedActivity();
            assertEquals(Melrolin.class.getName(), stream.getComponent().getClassName());

            Screen.contextMenu(Screen.row(list, R.id.textView1, "Low Tide"), "Share episode");
            // The share intent is wrapped in a chooser. The episode's media address is sent both
            // as text and as a stream URI.
            Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("http://example.org/harbour/2.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(Uri.parse("http://example.org/harbour/2.mp3"), share.getParcelableExtra(Intent.EXTRA_STREAM));

            Screen.contextMenu(Screen.row(list, R.id.textView1, "Low Tide"), "Show all episodes");
            ActivityChanBrowser all = Screen.start(ActivityChanBrowser.class, shadowOf(app).getNextStartedActivity());
            Screen.settle(() -> ((ViewPager) all.findViewById(R.id.pager)).getAdapter() != null);
            // The channel browser opens with the episode's channel as its first page.
            assertEquals("Harbour Talk", ((ViewPager) all.findViewById(R.id.pager)).getAdapter().getPageTitle(0));

            // The details: stream adds to the streams playlist, download hands over and closes.
            Screen.click(list, Screen.row(list, R.id.textView1, "Low Tide"));
            ActivityEpisodeBrowser details = Screen.start(ActivityEpisodeBrowser.class, shadowOf(app).getNextStartedActivity());
            Screen.settle(() -> ((ViewPager) details.findViewById(R.id.pager)).getAdapter() != null);
            Screen.idle();
            FragmentEpisodeDetails page = Screen.fragment(details, FragmentEpisodeDetails.class);
            page.getView().findViewById(R.id.button1).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The popup's listener is called directly with the "Add to queue" item. Afterwards the
            // episode has a non-null ep_playlist.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(Screen.find(popup.getMenu(), "Add to queue"));
            assertEquals(1, Host.count(DB.Episode.CONTENT_URI, "ep_playlist IS NOT NULL AND _id = ?", String.valueOf(low)));
            page.getView().findViewById(R.id.button2).performClick();
            assertEquals(low, Host.startedService(ServiceDownload.class).getLongExtra("id", 0));
            // Handing the download to the service also finishes the details activity.
            assertTrue(details.isFinishing());

            // Once downloaded, the file is deleted from the downloads tab.
            File file = new File(App.getInstance().getDownloadDir(), Misc.makeFileName("http://example.org/harbour/2.mp3",
                    Screen.value(DB.Episode.CONTENT_URI, low, "ep_hash")));
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            ContentValues queued = new ContentValues();
            queued.put("ep_queue", 1);
            // With ep_queue set and the file present, the downloads tab lists the episode.
            app.getContentResolver().update(DB.Episode.CONTENT_URI, queued, "_id = ?", new String[]{String.valueOf(low)});
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
            Screen.idle();
            ListView downloads = Screen.fragment(activity, FragmentDownloads.class).getListView();
            Screen.settle(() -> downloads.getAdapter().getCount() == 1);
            // Checking row 0 starts the selection action mode, whose item1 deletes the selected
            // download.
            ActionMode mode = Screen.check(downloads, 0);
            mode.getMenu().performIdentifierAction(R.id.item1, 0);
            // The started service does not run by itself, so its intent is passed to a built
            // service by hand. Only then is the file removed and the queue mark cleared.
            Robolectric.buildService(ServiceDownload.class, Host.startedService(ServiceDownload.class)).create()
                    .startCommand(0, 1);
            Screen.settle(() -> !file.exists());
            assertEquals(Collections.emptyList(), Screen.column(DB.Episode.CONTENT_URI, "_id", "ep_queue IS NOT NULL", null));
        }
    }

    @Test
    public void videoStreamsInThePlayerAndADownloadedEpisodePlaysItsFileOrElseItsAddress() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("rss2.xml"));
            long low = Screen.episodeId("Low Tide");
            ContentValues video = new ContentValues();
            video.put("ep_isvideo", 1);
            app.getContentResolver().update(DB.Episode.CONTENT_URI, video, "ep_title = ?", new String[]{"High Tide"});
            ListView list = Screen.fragment(Screen.main(1), FragmentEpisodes.class).getListView();
            // A video episode is listed with " (video)" after its title.
            Screen.settle(() -> Screen.texts(list, R.id.textView1).contains("High Tide (video)"));
            Screen.contextMenu(Screen.row(list, R.id.textView1, "High Tide (video)"), "Stream");
            Intent player = shadowOf(app).getNextStartedActivity();
            // Streaming a video opens VideoPlayer with the episode id, instead of the main
            // activity.
            assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
            assertEquals(Screen.episodeId("High Tide"), player.getLongExtra("id", 0));

            ContentValues queued = new ContentValues();
            queued.put("ep_queue", 1);
            // The episode is queued but has no file yet, so the details offer "Play externally".
            app.getContentResolver().update(DB.Episode.CONTENT_URI, queued, "_id = ?", new String[]{String.valueOf(low)});
            Screen.click(list, Screen.row(list, R.id.textView1, "Low Tide"));
            ActivityEpisodeBrowser details = Screen.start(ActivityEpisodeBrowser.class, shadowOf(app).getNextStartedActivity());
            Screen.settle(() -> ((ViewPager) details.findViewById(R.id.pager)).getAdapter() != null);
            Screen.idle();
            Button external = Screen.fragment(details, FragmentEpisodeDetails.class).getView().findViewById(R.id.button2);
            Screen.settle(() -> "Play externally".contentEquals(external.getText()));
            // Not on storage (any more): the other app gets the episode's address.
            external.performClick();
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // With no file present, the other app receives the http address.
            assertEquals(Uri.parse("http://example.org/harbour/2.mp3"), view.getData());
            File file = new File(App.getInstance().getDownloadDir(), Misc.makeFileName("http://example.org/harbour/2.mp3",
                    Screen.value(DB.Episode.CONTENT_URI, low, "ep_hash")));
            file.getParentFile().mkdirs();
            // The result is not checked, because the file only needs to exist for the second
            // click.
            file.createNewFile();
            external.performClick();
            view = shadowOf(app).getNextStartedActivity();
            assertEquals("content", view.getData().getScheme());
            assertEquals("audio/*", view.getType());
            assertFalse(details.isFinishing());
        }
    }

    @Test
    public void detailsShowAnEpisodeWithoutDescription() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("rss2.xml"));
            ContentValues none = new ContentValues();
            // putNull stores SQL NULL rather than an empty string.
            none.putNull("ep_description");
            app.getContentResolver().update(DB.Episode.CONTENT_URI, none, "ep_title = ?", new String[]{"Low Tide"});
            ListView list = Screen.fragment(Screen.main(1), FragmentEpisodes.class).getListView();
            Screen.settle(() -> Screen.texts(list, R.id.textView1).size() == 2);
            Screen.click(list, Screen.row(list, R.id.textView1, "Low Tide"));
            ActivityEpisodeBrowser details = Screen.start(ActivityEpisodeBrowser.class, shadowOf(app).getNextStartedActivity());
            Screen.settle(() -> ((ViewPager) details.findViewById(R.id.pager)).getAdapter() != null);
            Screen.idle();
            TextView text = Screen.fragment(details, FragmentEpisodeDetails.class).getView().findViewById(R.id.textView3);
            // With no description, the details text still contains the title.
            Screen.settle(() -> text.getText().toString().contains("Low Tide"));
        }
    }
}
