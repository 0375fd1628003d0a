/*
 * Drives ServiceDownload end to end against a local FeedServer serving dock.xml and its audio. The
 * tests start a download from the episode page's button, from an intent sent to a service already
 * started for a delete, and from a channel's bulk "Download all". They also cover failing hosts,
 * partial files and automatic-download conditions. Each test parses the feed, looks up episodes by
 * title, runs the service through the base class's startDownloadService and then polls the
 * episode's database columns, the notification shadow or the file on disk until the expected state
 * appears. The battery and download helpers build the broadcast and intents the app itself would
 * produce.
 */
package com.melrolin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.ActivityEpisodeBrowser;
import com.melrolin.FeedServer;
import com.melrolin.FragmentChannels;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.parser.FeedManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Job 1: an episode is downloaded by ServiceDownload into the download folder.
 */
public class DownloadTest extends DownloadAppTest {

    @Test
    public void downloadButtonFetchesTheEpisodeWithAProgressNotificationThatOpensTheDownloadsTab() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long id = episode("Slow Tug");
            Host.bindPlaybackService();
            Robolectric.buildActivity(Melrolin.class).setup();
            // The episode's page, as the player's "episode details" opens it; its download button.
            Intent details = new Intent(app, ActivityEpisodeBrowser.class).setData(DB.Episode.CONTENT_URI)
                    .putExtra("startID", id).putExtra("selection", "_id = ?")
                    .putExtra("selectionArgs", new String[]{String.valueOf(id)});
            ActivityEpisodeBrowser browser = Robolectric.buildActivity(ActivityEpisodeBrowser.class, details).setup().get();
            // The button may not exist right after setup; waitFor polls until the page has put it
            // in place.
            Host.waitFor(() -> browser.findViewById(R.id.button2) != null);
            browser.findViewById(R.id.button2).performClick();
            // The click only leaves a start request for ServiceDownload; handing it to
            // startDownloadService is what runs the service.
            startDownloadService(Host.startedService(ServiceDownload.class));

            ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
            Host.waitFor(() -> {
                // Each poll advances the main looper by two seconds so the service's progress
                // updates get posted; under the paused looper they would stay queued.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                Notification n = notifications.getNotification(20790);
                // A progress above zero shows bytes have arrived, not merely that the notification
                // was posted.
                return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
            });
            Notification progress = notifications.getNotification(20790);
            // The maximum is the episode's full size in bytes, the same 16680 later asserted for
            // ep_size.
            assertEquals(16680, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // Its one button pauses all downloads.
            Intent pause = shadowOf(progress.actions[0].actionIntent).getSavedIntent();
            assertEquals(ServiceDownload.ACTION_STOP_ALL, pause.getAction());
            assertEquals(ServiceDownload.class.getName(), pause.getComponent().getClassName());

            Host.waitFor(() -> "".equals(column(id, "ep_error")));
            assertArrayEquals(audio(), Files.readAllBytes(file(id).toPath()));
            // column returns text, so the stored size is compared as a string.
            assertEquals("16680", column(id, "ep_size"));
            // Done: the service leaves the foreground and the notification goes.
            Host.waitFor(() -> notifications.getNotification(20790) == null);

            // Opening Melrolin with the notification's content intent must select pager page 2,
            // the downloads tab.
            Intent open = shadowOf(progress.contentIntent).getSavedIntent();
            Melrolin melrolin = Robolectric.buildActivity(Melrolin.class, open).setup().get();
            assertEquals(2, ((ViewPager) melrolin.findViewById(R.id.pager)).getCurrentItem());
        }
    }

    @Test
    public void downloadSentToAServiceStartedForADeleteStillShowsProgress() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long id = episode("Slow Tug");
            ServiceController<ServiceDownload> service = startDownloadService(new Intent(app, ServiceDownload.class)
                    .putExtra("id", episode("Mooring")).putExtra("delete", true));
            // The delete is handled and the first progress run, finding no download, has passed.
            shadowOf(ReflectionHelpers.<Looper>getField(service.get(), "mSecondLooper")).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // startCommand with start id 2 delivers the download to the same service instance
            // instead of creating a new one.
            service.withIntent(download(id)).startCommand(0, 2);

            ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
            Host.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                Notification n = notifications.getNotification(20790);
                return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
            });
            // It runs to its end while the server is still up.
            Host.waitFor(() -> "".equals(column(id, "ep_error")));
        }
    }

    @Test
    public void channelDownloadAllAsksThenDownloadsItsUnqueuedEpisodes() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long queued = episode("Mooring");
            ContentValues v = new ContentValues();
            // Giving Mooring a queue position puts it in the download queue, so Download all
            // leaves it out and the dialog counts the other three episodes.
            v.put("ep_queue", 1000);
            app.getContentResolver().update(DB.Episode.CONTENT_URI, v, "_id = ?", new String[]{String.valueOf(queued)});
            Host.bindPlaybackService();
            Melrolin melrolin = Robolectric.buildActivity(Melrolin.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ListView channels = null;
            // Every fragment is scanned and the last FragmentChannels found is kept.
            for (Fragment f : melrolin.getSupportFragmentManager().getFragments()) {
                if (f instanceof FragmentChannels) channels = ((FragmentChannels) f).getListView();
            }
            // Long press on the channel, then Bulk actions, Download all.
            // (below the list's header)
            channels.showContextMenuForChild(channels.getChildAt(channels.getHeaderViewsCount()));
            clickItem(R.string.Bulk_Actions);
            clickItem(R.string.Download_all);
            // The confirm dialog can appear before its message is filled in, so the test waits for
            // a non-empty message.
            Host.waitFor(() -> !TextUtils.isEmpty(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            // Only the start is compared, since the message may carry more text after the
            // formatted count of 3.
            assertTrue(shadowOf(ask).getMessage().toString().startsWith(String.format(app.getString(R.string.Download_x_episodes), 3)));
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Set<Long> ids = new HashSet<>();
            Intent intent;
            // Host.startedService yields the recorded start intents one by one until none remain,
            // and the set ignores their order.
            while ((intent = Host.startedService(ServiceDownload.class)) != null) {
                assertTrue(intent.getBooleanExtra("download", false));
                ids.add(intent.getLongExtra("id", -1));
            }
            assertEquals(new HashSet<>(Arrays.asList(episode("Slow Tug"), episode("Broken Crane"), episode("Lost Ship"))), ids);
        }
    }

    /** Clicks the entry of the menu dialog on screen. */
    private void clickItem(int title) {
        // Idling first lets the dialog opened by the previous click appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed text against the string resource.
            if (items.getAdapter().getItem(i).toString().equals(app.getString(title))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        // A missing entry fails the test at once instead of leaving the next step to act on the
        // wrong dialog.
        throw new AssertionError("no " + app.getString(title));
    }

    @Test
    public void failingServerAndMissingHostLeaveTheirErrorText() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long crane = episode("Broken Crane"), ship = episode("Lost Ship");
            ServiceController<ServiceDownload> service = startDownloadService(download(crane));
            // Both downloads go to one service instance, the second as command 2.
            service.withIntent(download(ship)).startCommand(0, 2);
            // The server answers the crane episode with an error status whose reason phrase
            // becomes ep_error; the ship episode points at a .invalid host that never resolves, so
            // its error starts with that host name.
            Host.waitFor(() -> "Internal Server Error".equals(column(crane, "ep_error")));
            Host.waitFor(() -> column(ship, "ep_error").startsWith("nohost.invalid"));
        }
    }

    @Test
    public void partialFileResumesWithARangeRequestAndAWholeAnswerReplacesTheFile() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long id = episode("Mooring");
            // A leftover longer than the episode: the server can't serve that range and sends it all.
            Files.write(file(id).toPath(), new byte[20000]);
            ServiceController<ServiceDownload> service = startDownloadService(download(id));
            // server.requests records each path with its Range header; the service asks for the
            // range that starts at the file's current length, here 20000.
            Host.waitFor(() -> server.requests.contains("dock.mp3 bytes=20000-"));
            Host.waitFor(() -> "".equals(column(id, "ep_error")));
            // Only the whole answer, written over the leftover, makes the bytes equal the audio.
            assertArrayEquals(audio(), Files.readAllBytes(file(id).toPath()));

            // This time the first 5000 real bytes are left, so appending the rest from offset 5000
            // must rebuild the exact file.
            Files.write(file(id).toPath(), Arrays.copyOf(audio(), 5000));
            service.withIntent(download(id)).startCommand(0, 2);
            Host.waitFor(() -> server.requests.contains("dock.mp3 bytes=5000-"));
            Host.waitFor(() -> "".equals(column(id, "ep_error")));
            assertArrayEquals(audio(), Files.readAllBytes(file(id).toPath()));
            assertEquals("16680", column(id, "ep_size"));
        }
    }

    @Test
    public void automaticDownloadWaitsForWifiAndBattery() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long id = episode("Mooring");
            // What the refresh sends for a new episode of a channel with automatic downloads.
            Intent auto = download(id).putExtra("automatic", true);
            // At 80 percent the battery passes, so with no wifi connection the automatic download
            // stops with "No wifi present".
            battery(80);
            startDownloadService(auto);
            Host.waitFor(() -> "No wifi present".equals(column(id, "ep_error")));

            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // The shadow now reports a connected wifi network, leaving the battery as the only
            // check.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // At 15 percent the same automatic intent fails on the battery instead.
            battery(15);
            startDownloadService(auto);
            Host.waitFor(() -> "Low battery".equals(column(id, "ep_error")));

            battery(80);
            startDownloadService(auto);
            Host.waitFor(() -> "".equals(column(id, "ep_error")));
            // With wifi and 80 percent battery the whole 16680 bytes arrive.
            assertEquals(16680, file(id).length());
        }
    }

    /** The battery state Android keeps as a sticky broadcast, unplugged. */
    private void battery(int percent) {
        // level divided by scale gives the percentage, and plugged 0 means running on battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", percent)
                .putExtra("scale", 100).putExtra("plugged", 0));
    }

    /** What the app sends to download an episode (CommonMethods.download, the refresh). */
    private Intent download(long id) {
        // Only the id and the download flag are set, which is enough for the service to queue and
        // fetch the episode.
        return new Intent(app, ServiceDownload.class).putExtra("id", id).putExtra("download", true);
    }
}
