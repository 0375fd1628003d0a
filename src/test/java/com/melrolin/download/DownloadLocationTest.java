/*
 * Checks where ServiceDownload writes an episode's file: under the base folder stored in the
 * preferences, or, when that folder can't be used, under the app's external files directory with a
 * notice in the main activity. Both tests share downloadMooring, which parses the served feed,
 * starts the service for one episode, waits for the download to end and returns the file's
 * relative name built from the episode's url and hash.
 */
package com.melrolin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melrolin.App;
import com.melrolin.FeedServer;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.parser.FeedManager;
import com.melrolin.settings.PrefUtils;
import com.melrolin.utils.Misc;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Job 5: downloads go to the folder chosen in the settings, or to the default folder with a notice
 * when that folder can't be written.
 */
public class DownloadLocationTest extends DownloadAppTest {

    private File downloadMooring(FeedServer server) throws Exception {
        FeedManager.parse(app, server.url("dock.xml"));
        long id = episode("Mooring");
        startDownloadService(new Intent(app, ServiceDownload.class).putExtra("id", id).putExtra("download", true));
        // The tests take an empty ep_error as a finished download; waitFor polls until the column
        // reads so.
        Host.waitFor(() -> "".equals(column(id, "ep_error")));
        return new File(Misc.makeFileName(column(id, "ep_url"), column(id, "ep_hash")));
    }

    @Test
    public void downloadLandsInTheChosenFolder() throws Exception {
        File card = new File(app.getFilesDir(), "card");
        card.mkdirs();
        PrefUtils.setBaseDirForDownloads(app, card.getPath());
        try (FeedServer server = new FeedServer()) {
            File name = downloadMooring(server);
            // The file lands in a MelrolinDownloads subfolder of the chosen base, not directly in
            // it.
            assertArrayEquals(audio(), Files.readAllBytes(new File(card, "MelrolinDownloads/" + name).toPath()));
        }
    }

    @Test
    public void unwritableFolderFallsBackToTheDefaultAndMelrolinSaysSo() throws Exception {
        File card = new File(app.getFilesDir(), "card");
        card.mkdirs();
        // A folder no one can create files in, root included.
        Files.createSymbolicLink(new File(card, "MelrolinDownloads").toPath(), Paths.get("/proc/self"));
        PrefUtils.setBaseDirForDownloads(app, card.getPath());
        Host.bindPlaybackService();
        // The activity is built before the download so that its notice view exists and can be read
        // once the fallback happens.
        Melrolin melrolin = Robolectric.buildActivity(Melrolin.class).setup().get();
        try (FeedServer server = new FeedServer()) {
            File name = downloadMooring(server);
            File fallback = new File(app.getExternalFilesDir(null), App.DOWNLOAD_SUBDIR);
            // The fallback keeps the same relative name, only under the external files directory
            // and App.DOWNLOAD_SUBDIR.
            assertArrayEquals(audio(), Files.readAllBytes(new File(fallback, name.getPath()).toPath()));
        }
        TextView notice = melrolin.findViewById(R.id.notificationmsg);
        Host.waitFor(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.cannot_access_custom_download_location), notice.getText().toString());
    }
}
