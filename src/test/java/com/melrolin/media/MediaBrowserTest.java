/*
 * Tests the app's media browser service as an outside client sees it. connect binds the
 * PlaybackService, connects a MediaBrowserCompat, and blocks until onConnected. children
 * subscribes to one media id, waits for the first onChildrenLoaded, and unsubscribes, so each call
 * returns one snapshot of that node. connect must run before children, because browser stays null
 * until then. The tests build the library and fake downloads through MediaTest, then compare whole
 * levels of the tree as joined title strings.
 */
package com.melrolin.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.melrolin.Host;

import org.junit.Test;

import java.util.List;

/**
 * A media browser client (a car, a watch, another app) browsing and playing the episodes.
 */
public class MediaBrowserTest extends MediaTest {
    /**
     * Set by connect and used by children and by the tests for the root id, extras and session
     * token.
     */
    private MediaBrowserCompat browser;

    private void connect() {
        startService();
        // A one-element array lets the callback record the connection, because an anonymous class
        // can only capture effectively final locals.
        boolean[] connected = new boolean[1];
        browser = new MediaBrowserCompat(app, new ComponentName(app, PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        connected[0] = true;
                    }
                }, null);
        browser.connect();
        Host.waitFor(() -> connected[0]);
    }

    private List<MediaBrowserCompat.MediaItem> children(String id) {
        // The callback stores the list here, and the raw Object array avoids creating a generic
        // array.
        Object[] result = new Object[1];
        browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                result[0] = children;
            }
        });
        Host.waitFor(() -> result[0] != null);
        // Unsubscribing keeps later loads of the same id from reaching this callback, so repeated
        // calls stay independent.
        browser.unsubscribe(id);
        @SuppressWarnings("unchecked")
        List<MediaBrowserCompat.MediaItem> items = (List<MediaBrowserCompat.MediaItem>) result[0];
        return items;
    }

    private static String titles(List<MediaBrowserCompat.MediaItem> items) {
        StringBuilder s = new StringBuilder();
        // Each title is followed by '|', so two items give "Second Watch|First Light|" and an
        // empty list gives "".
        for (MediaBrowserCompat.MediaItem i : items) s.append(i.getDescription().getTitle()).append('|');
        return s.toString();
    }

    @Test
    public void clientBrowsesTheRootMenuDownToAShowsEpisodesPlaysOneAndListsTheDownloads() throws Exception {
        long[] ids = library();
        download(ids[1], 1);
        download(ids[2], 2);
        connect();
        // The root's extras carry the browsable content-style hint, and its value is expected to
        // be 2.
        assertEquals(2, browser.getExtras().getInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"));
        List<MediaBrowserCompat.MediaItem> menu = children(browser.getRoot());
        assertEquals("Podcasts|Episodes|Downloads|", titles(menu));

        List<MediaBrowserCompat.MediaItem> shows = children(menu.get(0).getMediaId());
        assertEquals("Night Shift|", titles(shows));
        assertTrue(shows.get(0).isBrowsable());
        List<MediaBrowserCompat.MediaItem> episodes = children(shows.get(0).getMediaId());
        // The episodes come newest first: Second Watch before First Light. The video Night Film is
        // left out even though it is in the library.
        assertEquals("Second Watch|First Light|", titles(episodes));
        assertTrue(episodes.get(1).isPlayable());

        MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());
        controller.getTransportControls().playFromMediaId(episodes.get(1).getMediaId(), null);
        waitForState(controller, STATE_PLAYING);
        assertEquals("First Light", title(controller));

        // The Downloads node lists only Second Watch. The video is also queued as a download but
        // does not appear.
        assertEquals("Second Watch|", titles(children(menu.get(2).getMediaId())));
    }

    @Test
    public void classicModeServesThePlaylistAndTheDownloadsLeaveOutFailedOnes() throws Exception {
        long[] ids = library();
        download(ids[0], 1);
        download(ids[1], 2);
        set(ids[1], "ep_playlist", 1);
        set(ids[0], "ep_error", "Not found");
        // Classic mode adds a fourth root entry, Playlist.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("classic_mode", true).commit();
        connect();
        assertEquals("Podcasts|Episodes|Downloads|Playlist|", titles(children(browser.getRoot())));
        assertEquals("Second Watch|", titles(children("com.melrolin.media.playlist")));
        // First Light is downloaded, but its ep_error keeps it out of the downloads list.
        assertEquals("Second Watch|", titles(children("com.melrolin.media.downloads")));
        // An id the service does not know yields an empty list, which titles turns into "".
        assertEquals("", titles(children("com.melrolin.media.nothing")));
    }
}
