/*
 * Checks that a connectivity broadcast leads, after a delay, to ServiceDownload starting for a
 * waiting download only when Wi-Fi is connected. Two episodes get partial files and queue
 * positions, one carrying the waiting error text and the other "cancelled". The activity opens on
 * the downloads tab. Broadcasts are then sent while the main looper advances by fixed amounts,
 * which pins down when the delayed event fires.
 */
package com.melrolin.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.melrolin.FeedServer;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.parser.FeedManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Job 3: the delayed network event NetworkReceiver posts after a connectivity change makes the
 * downloads tab resume waiting downloads on Wi-Fi.
 */
public class AutoResumeTest extends DownloadAppTest {

    /**
     * Queues the episode at this position with this error and sets ep_size to 16680. It writes the
     * first 5000 bytes of the test audio, zero-padded by Arrays.copyOf if the audio is shorter, so
     * the download looks partly done.
     */
    private void partial(long id, long queue, String error) throws Exception {
        ContentValues v = new ContentValues();
        v.put("ep_queue", queue);
        v.put("ep_size", 16680);
        v.put("ep_error", error);
        app.getContentResolver().update(DB.Episode.CONTENT_URI, v, "_id = ?", new String[]{String.valueOf(id)});
        Files.write(file(id).toPath(), Arrays.copyOf(audio(), 5000));
    }

    private void connectivityChanges(Duration thenWait) {
        // Advancing looper time after the broadcast lets posts delayed within thenWait run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(thenWait);
    }

    @Test
    public void wifiComingBackResumesWaitingDownloadsButNotCancelledOnes() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long waiting = episode("Mooring"), cancelled = episode("Slow Tug");
            partial(waiting, 1000, app.getString(R.string.dl_waiting));
            partial(cancelled, 2000, "cancelled");
            Host.bindPlaybackService();
            Robolectric.buildActivity(Melrolin.class, new Intent(Melrolin.ACTION_SHOW_DOWNLOADS, null, app, Melrolin.class)).setup();
            // Lets the downloads tab settle for 500 ms before the first broadcast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            // On mobile data nothing resumes.
            connectivityChanges(Duration.ofSeconds(6));
            // Six seconds passes the 5 s delay, so the event has fired, yet nothing starts without
            // Wi-Fi.
            assertNull(Host.startedService(ServiceDownload.class));

            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // A burst of changes: the event comes once, 5 s after the last one.
            connectivityChanges(Duration.ofSeconds(3));
            // The second broadcast comes 3 s after the first and restarts the wait; 4 s later
            // nothing has started, because 5 s have not yet passed since the last broadcast.
            connectivityChanges(Duration.ofSeconds(4));
            assertNull(Host.startedService(ServiceDownload.class));
            // One more second reaches 5 s after the last broadcast, so the event fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent resume = Host.startedService(ServiceDownload.class);
            assertEquals(waiting, resume.getLongExtra("id", -1));
            assertEquals(true, resume.getBooleanExtra("download", false));
            // No second start follows: the cancelled episode is not resumed, and the event came
            // only once.
            assertNull(Host.startedService(ServiceDownload.class));
        }
    }
}
