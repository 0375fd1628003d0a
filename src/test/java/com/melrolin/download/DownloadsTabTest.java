/*
 * Exercises Melrolin's downloads tab over episodes queued by writing their ep_queue, ep_size and
 * ep_error columns and a file of chosen length. openDownloadsTab opens Melrolin with the
 * show-downloads action, finds the FragmentDownloads and its DragSortListView and keeps them in
 * fields. The row, status, progress, shown and actionItem helpers read those fields, so a test
 * must open the tab before calling them. Tests then tap rows, use the options menu or the list's
 * action mode, and check the ServiceDownload intents started, the database columns, the files and
 * the order the list shows. settle advances the main looper between steps so the loader and the
 * list catch up.
 */
package com.melrolin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.view.Window;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;

import com.melrolin.FeedServer;
import com.melrolin.FragmentDownloads;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.media.VideoPlayer;
import com.melrolin.parser.FeedManager;
import com.melrolin.settings.PlaylistsAndTabsSettingsActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 2: the downloads tab (FragmentDownloads in Melrolin) over the download queue.
 */
@Config(qualifiers = "h1000dp")
public class DownloadsTabTest extends DownloadAppTest {
    /**
     * These three fields are set by openDownloadsTab and stay null until it runs.
     */
    private Melrolin melrolin;
    private FragmentDownloads tab;
    private DragSortListView list;

    /** Puts the episode in the download queue with so many bytes of it on disk. */
    private void queue(long id, long queue, int bytes, String error) throws Exception {
        ContentValues v = new ContentValues();
        v.put("ep_queue", queue);
        // The size is always the full 16680 bytes, so it becomes each row's progress maximum
        // whatever part of the file exists.
        v.put("ep_size", 16680);
        v.put("ep_error", error);
        app.getContentResolver().update(DB.Episode.CONTENT_URI, v, "_id = ?", new String[]{String.valueOf(id)});
        // Arrays.copyOf keeps the first bytes of the audio; 16680 gives a finished file and 5000 a
        // partial one.
        Files.write(file(id).toPath(), Arrays.copyOf(audio(), bytes));
    }

    private void openDownloadsTab() {
        Host.bindPlaybackService();
        melrolin = Robolectric.buildActivity(Melrolin.class,
                new Intent(Melrolin.ACTION_SHOW_DOWNLOADS, null, app, Melrolin.class)).setup().get();
        for (Fragment f : melrolin.getSupportFragmentManager().getFragments()) {
            // The last FragmentDownloads among the fragments is kept.
            if (f instanceof FragmentDownloads) tab = (FragmentDownloads) f;
        }
        list = (DragSortListView) tab.getListView();
        settle();
    }

    /** Lets the loader and the list catch up. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private View row(long id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i sits at adapter position first-visible plus i, so only rows on screen are
            // found; null comes back otherwise, and status or progress would then throw.
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == id) return list.getChildAt(i);
        }
        return null;
    }

    private String status(long id) {
        return ((TextView) row(id).findViewById(R.id.textView2)).getText().toString();
    }

    private ProgressBar progress(long id) {
        return row(id).findViewById(R.id.progressBar1);
    }

    @Test
    public void tabShowsProgressAndResumesTheIncompleteDownload() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long done = episode("Slow Tug"), part = episode("Mooring");
            queue(done, 1000, 16680, "");
            queue(part, 2000, 5000, "Connection reset");
            openDownloadsTab();
            // The space line sums the folder's files.
            assertTrue(((TextView) tab.getView().findViewById(R.id.textView1)).getText().toString()
                    .contains(Formatter.formatShortFileSize(app, 16680 + 5000)));
            // A finished row hides its bar, while the partial one shows 5000 of 16680.
            assertEquals(View.GONE, progress(done).getVisibility());
            assertEquals(View.VISIBLE, progress(part).getVisibility());
            assertEquals(5000, progress(part).getProgress());
            assertEquals(16680, progress(part).getMax());
            // The status line holds the stored error, then a newline and the bytes done over the
            // size with thousands separators.
            assertEquals("Connection reset\n 5,000 / 16,680", status(part));

            // With nothing running, the resume item toasts "resuming" and starts the service for
            // the incomplete episode only; the null check proves no request goes out for the
            // finished row.
            shadowOf(melrolin).clickMenuItem(R.id.menuitem_resume);
            assertEquals(melrolin.getString(R.string.toast_resuming_downloads), ShadowToast.getTextOfLatestToast());
            Intent resume = Host.startedService(ServiceDownload.class);
            assertEquals(part, resume.getLongExtra("id", -1));
            assertNull(Host.startedService(ServiceDownload.class));
            startDownloadService(resume);
            Host.waitFor(() -> "".equals(column(part, "ep_error")));
            assertEquals(16680, file(part).length());
            Host.waitFor(() -> {
                settle();
                return progress(part).getVisibility() == View.GONE;
            });
        }
    }

    @Test
    public void tappingARowStopsOrRetriesItsDownloadAndPauseStopsAll() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long slow = episode("Slow Tug");
            openDownloadsTab();
            ServiceController<ServiceDownload> service = startDownloadService(
                    new Intent(app, ServiceDownload.class).putExtra("id", slow).putExtra("download", true));
            Host.waitFor(() -> {
                settle();
                // The row must both appear and have bytes on disk, so the tap lands on a download
                // already running.
                return row(slow) != null && file(slow).length() > 0;
            });
            // The tap passes the row's view, its position 0 and the episode id, as a real click
            // would.
            list.performItemClick(row(slow), 0, slow);
            Intent stop = Host.startedService(ServiceDownload.class);
            // Tapping a row while it downloads sends a stop request, fed to the running service as
            // command 2.
            assertTrue(stop.getBooleanExtra("stop", false));
            service.withIntent(stop).startCommand(0, 2);
            // ongoingDownloads is a static flag of the service that turns false once nothing
            // downloads.
            Host.waitFor(() -> !ServiceDownload.ongoingDownloads);
            Host.waitFor(() -> {
                settle();
                return status(slow).startsWith("cancelled");
            });

            // The stopped row retries when tapped.
            list.performItemClick(row(slow), 0, slow);
            Intent retry = Host.startedService(ServiceDownload.class);
            assertTrue(retry.getBooleanExtra("download", false));
            // The retry goes to the same service as command 3.
            service.withIntent(retry).startCommand(0, 3);
            // While active, ep_error holds the "downloading" string instead of being empty.
            Host.waitFor(() -> melrolin.getString(R.string.downloading).equals(column(slow, "ep_error")));
            // While downloads run, the resume item pauses them all.
            shadowOf(melrolin).clickMenuItem(R.id.menuitem_resume);
            assertEquals(melrolin.getString(R.string.toast_pausing_downloads), ShadowToast.getTextOfLatestToast());
            Intent pause = Host.startedService(ServiceDownload.class);
            assertEquals(ServiceDownload.ACTION_STOP_ALL, pause.getAction());
            // The stop-all intent goes in as command 4.
            service.withIntent(pause).startCommand(0, 4);
            Host.waitFor(() -> "cancelled".equals(column(slow, "ep_error")));
            // A file shorter than 16680 proves the pause came before the download finished.
            assertTrue(file(slow).length() < 16680);
        }
    }

    @Test
    public void draggingOrMovingARowReordersTheQueue() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long a = episode("Mooring"), b = episode("Slow Tug"), c = episode("Broken Crane");
            queue(a, 1000, 16680, "");
            queue(b, 2000, 16680, "");
            queue(c, 3000, 16680, "");
            openDownloadsTab();
            // The first row dropped below the third: the list hands the move to its drop listener as
            // at the end of a drag (touch drags don't settle under the paused looper).
            list.moveItem(0, 2);
            // Once a's queue value is above c's, the order is b, c, a.
            Host.waitFor(() -> Long.parseLong(column(a, "ep_queue")) > Long.parseLong(column(c, "ep_queue")));
            assertTrue(Long.parseLong(column(b, "ep_queue")) < Long.parseLong(column(c, "ep_queue")));
            assertEquals(Arrays.asList(b, c, a), shown());
            // The action mode's "move to top" for one checked row.
            list.setItemChecked(2, true);
            actionItem(R.id.item9);
            Host.waitFor(() -> {
                settle();
                return shown().equals(Arrays.asList(a, b, c));
            });
        }
    }

    @Test
    public void sortMenuRewritesTheQueueInTheChosenOrder() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            // Published 5, 4 and 3 March.
            long a = episode("Mooring"), b = episode("Slow Tug"), c = episode("Broken Crane");
            // The queue order is a, c, b, so sorting by release date must change it to c, b, a,
            // oldest first.
            queue(a, 1000, 16680, "");
            queue(c, 2000, 16680, "");
            queue(b, 3000, 16680, "");
            openDownloadsTab();
            Menu options = shadowOf(melrolin).getOptionsMenu();
            SubMenu sort = options.findItem(R.id.menuitem_sort).getSubMenu();
            MenuItem byDate = null;
            for (int i = 0; i < sort.size(); i++) {
                if (sort.getItem(i).getTitle().toString().equals(melrolin.getString(R.string.episodes_sort_option_release_date))) byDate = sort.getItem(i);
            }
            // Passing the item with the options panel feature sends it through the activity's
            // normal menu selection path.
            melrolin.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, byDate);
            Host.waitFor(() -> {
                settle();
                return shown().equals(Arrays.asList(c, b, a));
            });
        }
    }

    @Test
    public void reverseSortSettingPutsNewDownloadsAtTheTop() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long a = episode("Mooring"), b = episode("Broken Crane"), c = episode("Lost Ship");
            // Episode a was queued a minute ago and sits ahead of anything added later in normal
            // order.
            queue(a, System.currentTimeMillis() - 60000, 16680, "");
            PlaylistsAndTabsSettingsActivity settings = Robolectric.buildActivity(PlaylistsAndTabsSettingsActivity.class).setup().get();
            // The first click turns the reverse setting on, so b is added above a.
            settings.findViewById(R.id.reverse_downloads_sort).performClick();
            ServiceController<ServiceDownload> service = startDownloadService(
                    new Intent(app, ServiceDownload.class).putExtra("id", b).putExtra("download", true));
            // A non-null ep_queue shows the service has put b in the queue.
            Host.waitFor(() -> column(b, "ep_queue") != null);
            // The second click turns the setting back off, so c is added after a, giving b, a, c.
            settings.findViewById(R.id.reverse_downloads_sort).performClick();
            service.withIntent(new Intent(app, ServiceDownload.class).putExtra("id", c).putExtra("download", true)).startCommand(0, 2);
            Host.waitFor(() -> column(c, "ep_queue") != null);
            openDownloadsTab();
            assertEquals(Arrays.asList(b, a, c), shown());
        }
    }

    @Test
    public void deletingCheckedRowsRemovesTheirDownloads() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long a = episode("Mooring"), b = episode("Slow Tug"), c = episode("Broken Crane");
            queue(a, 1000, 16680, "");
            queue(b, 2000, 16680, "");
            queue(c, 3000, 16680, "");
            openDownloadsTab();
            // Positions 0 and 2 are episodes a and c.
            list.setItemChecked(0, true);
            list.setItemChecked(2, true);
            actionItem(R.id.item1);
            // Deleting sends one start request per checked row; the first starts the service and
            // the second goes to it as command 2.
            ServiceController<ServiceDownload> service = startDownloadService(Host.startedService(ServiceDownload.class));
            service.withIntent(Host.startedService(ServiceDownload.class)).startCommand(0, 2);
            Host.waitFor(() -> !file(a).exists() && !file(c).exists());
            assertTrue(file(b).exists());
            Host.waitFor(() -> {
                settle();
                return shown().equals(Arrays.asList(b));
            });
            // Removal also clears the episode's queue position.
            assertNull(column(a, "ep_queue"));
        }
    }

    @Test
    public void checkedRowIsSharedThroughTheFileProviderAndExportedToPodcasts() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long a = episode("Mooring"), b = episode("Slow Tug");
            queue(a, 1000, 16680, "");
            queue(b, 2000, 16680, "");
            openDownloadsTab();
            list.setItemChecked(0, true);
            actionItem(R.id.item2);
            // The share item opens a chooser whose EXTRA_INTENT carries the actual send intent.
            Intent chooser = shadowOf(melrolin).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream uri must belong to the app's own file provider authority.
            assertEquals("ait.podka.share.files", stream.getAuthority());
            try (Cursor shared = app.getContentResolver().query(stream, null, null, null, null)) {
                shared.moveToFirst();
                assertEquals(file(a).getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                // Querying the shared uri must report the file's real name and its full size.
                assertEquals(16680, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
            }

            // Writing to the public Podcasts directory needs the storage permission, granted here
            // before the export.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The file is kept in a variable so its absence can be checked after the export.
            File fileA = file(a);
            actionItem(R.id.item7);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The copy is expected at a fixed path below the public Podcasts directory.
            File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "dock_radio/20200305_dock.mp3");
            Host.waitFor(exported::exists);
            assertArrayEquals(audio(), Files.readAllBytes(exported.toPath()));
            // Export moves the file: the local copy is gone and a delete request for the episode
            // is started.
            assertFalse(fileA.exists());
            Intent delete = Host.startedService(ServiceDownload.class);
            assertEquals(a, delete.getLongExtra("id", -1));
            assertTrue(delete.getBooleanExtra("delete", false));
        }
    }

    @Test
    public void tappingADownloadedRowPlaysVideoAndInClassicModeQueuesAudio() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long audio = episode("Mooring"), video = episode("Slow Tug");
            queue(audio, 1000, 16680, "");
            queue(video, 2000, 16680, "");
            ContentValues isVideo = new ContentValues();
            isVideo.put("ep_isvideo", 1);
            app.getContentResolver().update(DB.Episode.CONTENT_URI, isVideo, "_id = ?", new String[]{String.valueOf(video)});
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("classic_mode", true).commit();
            openDownloadsTab();
            // A tap on the video row opens VideoPlayer with the episode's id.
            list.performItemClick(row(video), 1, video);
            Intent player = shadowOf(melrolin).getNextStartedActivity();
            assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
            assertEquals(video, player.getLongExtra("id", -1));
            // Classic mode: the row's info opens and the episode joins the playlist.
            list.performItemClick(row(audio), 0, audio);
            // A non-null ep_playlist shows the audio episode joined the playlist.
            assertTrue(column(audio, "ep_playlist") != null);
        }
    }

    /** The ids the list shows, top to bottom. */
    private List<Long> shown() {
        List<Long> ids = new ArrayList<>();
        // Ids are read by adapter position, so the list's whole content counts, not only the rows
        // on screen.
        for (int i = 0; i < list.getCount(); i++) ids.add(list.getItemIdAtPosition(i));
        return ids;
    }

    /** Clicks the item of the list's action mode (shown in the bar or in its overflow). */
    private void actionItem(int id) {
        // The whole window is searched because the action item may sit in the bar or in its
        // overflow; the assertion fails when no menu holds the id.
        assertTrue(actionItem(melrolin.getWindow().getDecorView(), id));
        settle();
    }

    /**
     * The search goes depth first, acts on the first ActionMenuView whose menu holds the id, and
     * returns true to stop further searching.
     */
    private static boolean actionItem(View view, int id) {
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null) {
            ((ActionMenuView) view).getMenu().performIdentifierAction(id, 0);
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (actionItem(((ViewGroup) view).getChildAt(i), id)) return true;
            }
        }
        return false;
    }
}
