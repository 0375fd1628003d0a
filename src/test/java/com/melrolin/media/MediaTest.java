/*
 * Base class for the playback tests, which build their state through its helpers. setUpPlayback
 * runs before each test: it installs the Sessions shadows, resets Playback.songinfo,
 * Playback.sleep and PlaybackService.token so one test's values do not reach the next, and makes
 * every ShadowMediaPlayer source report LENGTH. library parses the show feed, download fakes a
 * finished download at a queue position, and startService binds the service, which publishes
 * PlaybackService.token. controller connects to that token, so it must follow startService. idle
 * advances the main looper's clock, and that is how playback time passes in these tests.
 */
package com.melrolin.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.framework.CastContext;
import com.melrolin.ActivityEpisodeBrowser;
import com.melrolin.App;
import com.melrolin.AppTest;
import com.melrolin.FeedServer;
import com.melrolin.FragmentEpisodeDetails;
import com.melrolin.Host;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.media.playback.Playback;
import com.melrolin.parser.FeedManager;
import com.melrolin.utils.Misc;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

/**
 * Playback tests: a library from feeds/show.xml (two audio episodes, the first with chapters, and a
 * video), a media player whose media lasts a minute, and the session service the platform runs.
 */
@Config(shadows = Sessions.Controller.class)
public abstract class MediaTest extends AppTest {
    /**
     * The media length in milliseconds: 60000 is one minute, and tests idle this long to reach an
     * episode's end.
     */
    static final int LENGTH = 60000;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUpPlayback() {
        Sessions.install();
        Playback.songinfo = null;
        Playback.sleep = Long.MAX_VALUE;
        PlaybackService.token = null;
        // MediaInfo takes a duration of LENGTH and a preparation delay of 0, so every source
        // prepares at once and lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // The launcher screen sets up Cast before any other screen opens.
        CastContext.getSharedInstance(app);
    }

    PlaybackService startService() {
        return Host.bindPlaybackService();
    }

    MediaControllerCompat controller() {
        try {
            // The token comes from the service bound in startService, and a RemoteException is
            // rethrown as an AssertionError so callers need not declare it.
            return new MediaControllerCompat(app, PlaybackService.token);
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** Ids of the show's episodes, oldest first: First Light, Second Watch, Night Film (video). */
    long[] library() throws Exception {
        try (FeedServer server = new FeedServer()) {
            // The server is closed right after parsing, and the parsed episodes stay in the
            // database.
            FeedManager.parse(app, server.url("show.xml"));
        }
        // Sorting by ep_pubtime ascending puts the oldest episode in ids[0], and each row's cursor
        // position is its index in the array.
        try (Cursor c = app.getContentResolver().query(DB.Episode.CONTENT_URI, null, null, null, "ep_pubtime")) {
            long[] ids = new long[c.getCount()];
            while (c.moveToNext()) ids[c.getPosition()] = c.getLong(c.getColumnIndex("_id"));
            return ids;
        }
    }

    /** The episode as a finished download, at the given place in the downloads queue. */
    File download(long id, long queue) throws Exception {
        File file;
        try (Cursor c = app.getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?",
                new String[]{String.valueOf(id)}, null)) {
            // The first row is read without checking moveToFirst's result, so the id must exist.
            c.moveToFirst();
            // The file takes the name Misc.makeFileName gives for the episode's url and hash, so
            // the app finds it in the download directory as a finished download.
            file = new File(App.getInstance().getDownloadDir(), Misc.makeFileName(
                    c.getString(c.getColumnIndex("ep_url")), c.getString(c.getColumnIndex("ep_hash"))));
        }
        // Files.write fails if the parent directory is missing, so the download directory is
        // created first.
        file.getParentFile().mkdirs();
        // The 1024 zero bytes are never decoded, because the shadow player's duration comes from
        // the media info provider.
        java.nio.file.Files.write(file.toPath(), new byte[1024]);
        set(id, "ep_queue", queue);
        return file;
    }

    void set(long id, String column, Object value) {
        ContentValues v = new ContentValues();
        // A null clears the column. Other values are stored as strings, so a queue place of 1 is
        // written as "1".
        if (value == null) v.putNull(column);
        else v.put(column, String.valueOf(value));
        app.getContentResolver().update(DB.Episode.CONTENT_URI, v, "_id = ?", new String[]{String.valueOf(id)});
    }

    String column(long id, String column) {
        try (Cursor c = app.getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?",
                new String[]{String.valueOf(id)}, null)) {
            c.moveToFirst();
            // Every column comes back as a string, so a saved position reads as "20000".
            return c.getString(c.getColumnIndex(column));
        }
    }

    /** Opens the episode's screen and, once it shows the episode, presses one of its buttons. */
    FragmentActivity pressOnEpisodeScreen(long id, int button) {
        Intent intent = new Intent(app, ActivityEpisodeBrowser.class).setData(DB.Episode.CONTENT_URI)
                .putExtra("selection", "_id = ?").putExtra("selectionArgs", new String[]{String.valueOf(id)});
        FragmentActivity activity = Robolectric.buildActivity(ActivityEpisodeBrowser.class, intent).setup().get();
        // Text in textView3 shows the details fragment has loaded the episode, and the button is
        // clicked only then, once, before the wait ends.
        Host.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof FragmentEpisodeDetails && f.getView() != null
                        && ((TextView) f.getView().findViewById(R.id.textView3)).length() > 0) {
                    f.getView().findViewById(button).performClick();
                    return true;
                }
            }
            return false;
        });
        return activity;
    }

    static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs the tasks that come due, while
        // idle(0) runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int state(MediaControllerCompat c) {
        return c.getPlaybackState().getState();
    }

    static void waitForState(MediaControllerCompat c, int state) {
        Host.waitFor(() -> state(c) == state);
    }

    static String title(MediaControllerCompat c) {
        // Returns null until the session has metadata, so it can be polled before playback starts.
        return c.getMetadata() == null ? null : c.getMetadata().getDescription().getTitle().toString();
    }
}
