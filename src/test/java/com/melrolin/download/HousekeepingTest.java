/*
 * Tests two storage cleanups against a local feed server: the maintenance service that the main
 * screen's startup launches, and the delete command sent to the download service. Each test parses
 * dock.xml into the episode database with FeedManager, finds episodes and their download files
 * through inherited helpers, then drives the services through Robolectric controllers, waiting
 * with Host.waitFor until the expected state appears. The first test must write the files and trim
 * the channel before maintenance starts, since maintenance judges files against the episode rows
 * as they stand then.
 */
package com.melrolin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melrolin.App;
import com.melrolin.FeedServer;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.ServiceMaintenance;
import com.melrolin.database.DB;
import com.melrolin.parser.FeedManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 4: storage housekeeping — ServiceMaintenance after Melrolin starts, and the delete command of
 * ServiceDownload (what delete-when-listened and the delete actions send).
 */
public class HousekeepingTest extends DownloadAppTest {

    @Test
    public void maintenanceStartedByMelrolinRemovesFilesNoEpisodeOwns() throws Exception {
        // try-with-resources closes the feed server when the test ends, whether it passes or
        // fails.
        try (FeedServer server = new FeedServer()) {
            String feed = server.url("dock.xml");
            FeedManager.parse(app, feed);
            // Both titles come from dock.xml; after the cache limit, only the kept episode still
            // owns its file.
            long kept = episode("Mooring"), trimmed = episode("Lost Ship");
            File keptFile = file(kept), trimmedFile = file(trimmed);
            // A download-dir file and a cached image that no episode or channel row refers to, so
            // maintenance should remove both.
            File stray = new File(App.getInstance().getDownloadDir(), "0123--stray.mp3");
            File strayImage = new File(app.getExternalCacheDir(), "999.png");
            // All four files get the same audio bytes, so the kept file's content can be compared
            // byte for byte afterwards.
            for (File f : new File[]{keptFile, trimmedFile, stray, strayImage}) Files.write(f.toPath(), audio());
            // The channel keeps two episodes, as its cache-limit dialog stores it; the next refresh trims.
            ContentValues limit = new ContentValues();
            limit.put("ch_climit", 2);
            // Clearing the etag and the last-check time makes the second parse fetch and process
            // the feed again, which is when the limit of two is applied.
            limit.putNull("ch_etag");
            limit.putNull("ch_lastcheck");
            app.getContentResolver().update(DB.Channel.CONTENT_URI, limit, "ch_feedlink = ?", new String[]{feed});
            FeedManager.parse(app, feed);
            // The trim shows as a null ep_url on the dropped episode, while its file stays on disk
            // until maintenance runs.
            assertNull(column(trimmed, "ep_url"));

            // The playback service is bound before the main screen is set up, and setting up
            // Melrolin is what issues the maintenance start.
            Host.bindPlaybackService();
            Robolectric.buildActivity(Melrolin.class).setup();
            // Host.startedService returns the intent that Melrolin's startup sent, so the service
            // runs on the app's own request, delivered with start id 1.
            ServiceController<ServiceMaintenance> maintenance = Robolectric.buildService(ServiceMaintenance.class,
                    Host.startedService(ServiceMaintenance.class)).create().startCommand(0, 1);
            // Stopping itself marks the end of maintenance, so checking the files before then
            // would race with the deletions.
            Host.waitFor(() -> shadowOf(maintenance.get()).isStoppedBySelf());
            assertFalse(trimmedFile.exists());
            assertFalse(stray.exists());
            assertFalse(strayImage.exists());
            assertArrayEquals(audio(), Files.readAllBytes(keptFile.toPath()));
            // Maintenance also leaves a .nomedia marker in the download directory.
            assertTrue(new File(App.getInstance().getDownloadDir(), ".nomedia").exists());
        }
    }

    @Test
    public void deleteCommandStopsTheDownloadRemovesTheFileAndForgetsTheEpisode() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long id = episode("Slow Tug");
            ServiceController<ServiceDownload> service = startDownloadService(
                    new Intent(app, ServiceDownload.class).putExtra("id", id).putExtra("download", true));
            // Waiting for the first bytes on disk makes the delete arrive while the download is
            // still running.
            Host.waitFor(() -> file(id).length() > 0);
            // lastplayed points at the same episode, so the test can check that the delete clears
            // it as well.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastplayed", id).commit();

            // What CommonMethods.deletePodcast sends (delete-when-listened, the delete actions).
            service.withIntent(new Intent(app, ServiceDownload.class).putExtra("delete", true).putExtra("id", id))
                    .startCommand(0, 2);
            // The running download is stopped, and the stop is recorded as "cancelled" in
            // ep_error.
            Host.waitFor(() -> "cancelled".equals(column(id, "ep_error")));
            Host.waitFor(() -> !file(id).exists());
            // A null ep_queue shows the episode has been taken out of the downloads queue.
            assertNull(column(id, "ep_queue"));
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("lastplayed"));
        }
    }
}
