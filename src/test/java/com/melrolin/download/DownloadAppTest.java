package com.melrolin.download;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.melrolin.App;
import com.melrolin.AppTest;
import com.melrolin.database.DB;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.Misc;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the download tests: the library comes from feeds/dock.xml (episodes "Mooring" and
 * "Slow Tug" on this machine's FeedServer, "Broken Crane" on its failing address, "Lost Ship" on a
 * host that doesn't exist); download services started here are destroyed after each test.
 */
public abstract class DownloadAppTest extends AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<ServiceDownload>> services = new ArrayList<>();

    @Before
    public void resetDownloadStatics() {
        ServiceDownload.ongoingDownloads = false;
        Playback.sWillBeDeleted = -1;
        Playback.songinfo = null;
    }

    @After
    public void destroyServices() {
        for (ServiceController<ServiceDownload> s : services) s.destroy();
    }

    /** Starts ServiceDownload with the intent, as Android does for startService. */
    protected ServiceController<ServiceDownload> startDownloadService(Intent intent) {
        ServiceController<ServiceDownload> s = Robolectric.buildService(ServiceDownload.class, intent).create()
                .startCommand(0, 1);
        services.add(s);
        return s;
    }

    protected long episode(String title) {
        try (Cursor c = app.getContentResolver().query(DB.Episode.CONTENT_URI, null, "ep_title = ?",
                new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex("_id"));
        }
    }

    protected String column(long id, String column) {
        try (Cursor c = app.getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?",
                new String[]{String.valueOf(id)}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /** Where the app keeps the episode's download. */
    protected File file(long id) {
        return new File(App.getInstance().getDownloadDir(), Misc.makeFileName(column(id, "ep_url"), column(id, "ep_hash")));
    }

    protected static byte[] audio() throws IOException {
        try (InputStream in = DownloadAppTest.class.getResourceAsStream("/feeds/dock.mp3")) {
            return in.readAllBytes();
        }
    }
}
