/*
 * Enqueues DeleteDownloadWorker for an episode that is queued, on the playlist and downloaded,
 * waits until the work finishes, then checks the file and both columns. The work is found by the
 * tag equal to the worker's class name, taking the first match.
 */
package com.melrolin.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.melrolin.FeedServer;
import com.melrolin.Host;
import com.melrolin.database.DB;
import com.melrolin.download.worker.DeleteDownloadWorker;
import com.melrolin.parser.FeedManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 6: the WorkManager delete worker removes an episode's download.
 */
public class DeleteDownloadWorkerTest extends DownloadAppTest {

    /**
     * get() blocks on the future; if no work carries the tag, index 0 throws.
     */
    private WorkInfo work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(DeleteDownloadWorker.class.getName()).get().get(0);
    }

    @Test
    public void workerDeletesTheFileAndTakesTheEpisodeOffTheQueue() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("dock.xml"));
            long id = episode("Mooring");
            ContentValues queued = new ContentValues();
            queued.put("ep_queue", 1000);
            queued.put("ep_playlist", 1000);
            app.getContentResolver().update(DB.Episode.CONTENT_URI, queued, "_id = ?", new String[]{String.valueOf(id)});
            File download = file(id);
            Files.write(download.toPath(), audio());

            DeleteDownloadWorker.enqueue(app, id);
            // Polls until the work reaches a finished state; exceptions from the future are
            // rethrown as AssertionError because the supplier cannot throw checked ones.
            Host.waitFor(() -> {
                try {
                    return work().getState().isFinished();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            // Success alone is not enough: the file must be gone and both ep_queue and ep_playlist
            // cleared.
            assertEquals(WorkInfo.State.SUCCEEDED, work().getState());
            assertFalse(download.exists());
            assertNull(column(id, "ep_queue"));
            assertNull(column(id, "ep_playlist"));
        }
    }
}
