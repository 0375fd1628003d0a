/*
 * Starts Melrolin in three cases: a new user, a user with the classic version's database, and a
 * classic database too broken to import. start binds the playback service and then builds the main
 * screen. Each test waits until RefreshIntentService has been started, which happens at the end of
 * every case. It then checks the defaults, or the imported channel, episodes and download, or the
 * error toast. Before each test Screens resets the event bus.
 */
package com.melrolin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrolin.AbstractBridge;
import com.melrolin.App;
import com.melrolin.AppTest;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.RefreshIntentService;
import com.melrolin.database.DB;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.utils.Misc;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Melrolin's first start: the defaults for a new user, the data of the classic version for one
 * who had it.
 */
public class ClassicImportTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshEventBus() {
        // Each test starts with a new event bus.
        Screens.resetEventBus();
    }

    private Melrolin start() {
        // The playback service is bound before the main screen is built.
        Host.bindPlaybackService();
        return Robolectric.buildActivity(Melrolin.class).setup().get();
    }

    /**
     * Reads started activities until one matches and returns false when the queue runs out. The
     * intents it skips are used up.
     */
    private boolean started(Activity activity, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    @Test
    public void firstLaunchSubscribesTheDefaultsAndRefreshes() {
        Melrolin main = start();
        // The refresh service starting marks the end of first-launch setup, so the checks that
        // follow wait for it.
        Host.waitFor(() -> Host.startedService(RefreshIntentService.class) != null);
        // A first launch subscribes two default channels.
        assertEquals(2, Host.count(DB.Channel.CONTENT_URI, null));
        // The default channels have not been refreshed yet, so each title is the need_refresh
        // text.
        assertEquals(app.getString(R.string.need_refresh), Host.channelTitle("https://feeds.megaphone.fm/stuffyoushouldknow"));
        assertTrue(started(main, ActivitySubscribe.class));
        // Accepted once: the next start is not a first launch.
        assertTrue(main.getPreferences(Activity.MODE_PRIVATE).contains("eula"));
    }

    @Test
    public void upgradeFromTheClassicVersionImportsItsDataAndDownloadsThenRefreshes() throws Exception {
        // The classic database is built with the three tables and columns the import reads.
        File classic = AbstractBridge.getClassicVersionDatabaseFile(app);
        classic.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(classic, null);
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY, ch_feedlink TEXT, ch_title TEXT, ch_description TEXT, ch_imageurl TEXT)");
        db.execSQL("CREATE TABLE entry (_id INTEGER PRIMARY KEY, ent_parent INTEGER, ent_title TEXT, ent_description TEXT, ent_pubtime INTEGER, ent_guid TEXT)");
        db.execSQL("CREATE TABLE enclosure (_id INTEGER PRIMARY KEY, enc_parent INTEGER, enc_url TEXT, enc_type TEXT, enc_size INTEGER, enc_position INTEGER, enc_listened INTEGER, enc_dlt INTEGER)");
        db.execSQL("INSERT INTO channel VALUES (7, 'http://example.org/garden.xml', 'Garden Hour', 'Plants', 'http://example.org/g.png')");
        // The two entries are 1000 ms apart, so ordering by ep_pubtime puts Roses before Tulips.
        db.execSQL("INSERT INTO entry VALUES (1, 7, 'Roses', 'About roses', 1500000000000, 'guid-roses')");
        db.execSQL("INSERT INTO entry VALUES (2, 7, 'Tulips', 'About tulips', 1500000001000, 'guid-tulips')");
        // Enclosure 1 belongs to entry 1, with position 5000 and listened set. Enclosure 2 is a
        // video/mp4 file for entry 2.
        db.execSQL("INSERT INTO enclosure VALUES (1, 1, 'http://example.org/roses.mp3', 'audio/mpeg', 100, 5000, 1, 0)");
        db.execSQL("INSERT INTO enclosure VALUES (2, 2, 'http://example.org/tulips.mp4', 'video/mp4', 200, 0, 0, 0)");
        db.close();
        String rosesUrl = "http://example.org/roses.mp3";
        App.LEGACY_DOWNLOAD_DIR.mkdirs();
        // The legacy file is named by the URL's String.hashCode.
        File oldDownload = new File(App.LEGACY_DOWNLOAD_DIR, String.valueOf(rosesUrl.hashCode()));
        Files.write(oldDownload.toPath(), new byte[]{1, 2, 3});

        start();
        // A ProgressDialog must be on screen while the import runs.
        assertNotNull(ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().orElse(null));
        Host.waitFor(() -> Host.startedService(RefreshIntentService.class) != null);

        assertEquals("Garden Hour", Host.channelTitle("http://example.org/garden.xml"));
        assertEquals(1, Host.count(DB.Channel.CONTENT_URI, null));
        // ep_parent = 7 shows that the classic channel keeps its _id 7.
        try (Cursor c = app.getContentResolver().query(DB.Episode.CONTENT_URI, null, "ep_parent = 7", null, "ep_pubtime")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Roses", c.getString(c.getColumnIndex("ep_title")));
            assertEquals(rosesUrl, c.getString(c.getColumnIndex("ep_url")));
            assertEquals(5000, c.getLong(c.getColumnIndex("ep_position")));
            // audio/mpeg becomes 0 and video/mp4 becomes 1.
            assertEquals(0, c.getInt(c.getColumnIndex("ep_isvideo")));
            c.moveToNext();
            assertEquals(1, c.getInt(c.getColumnIndex("ep_isvideo")));
        }
        // The download moves into the current download folder, under the name Misc.makeFileName
        // gives for its URL and guid.
        assertTrue(new File(App.getInstance().getDownloadDir(), Misc.makeFileName(rosesUrl, "guid-roses")).exists());
        // The old download file and the classic database are both removed once imported.
        assertFalse(oldDownload.exists());
        assertFalse(classic.exists());
    }

    @Test
    public void classicImportThatFailsIsReportedAndStillRefreshes() {
        File classic = AbstractBridge.getClassicVersionDatabaseFile(app);
        classic.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(classic, null);
        // The database has only the channel table, so the import fails. The test expects the
        // error_unknown toast and a refresh anyway.
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY, ch_feedlink TEXT, ch_title TEXT, ch_description TEXT, ch_imageurl TEXT)");
        db.close();

        start();
        Host.waitFor(() -> Host.startedService(RefreshIntentService.class) != null);
        assertEquals(app.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
    }
}
