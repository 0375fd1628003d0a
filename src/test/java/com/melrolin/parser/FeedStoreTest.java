/*
 * Serves prepared feed files from a local FeedServer, runs FeedManager.parse on their URLs and
 * reads the channel and episode rows back through the content resolver. The counts parse returns
 * are checked against the rows found, so a repeated parse that adds nothing must return 0. A page
 * that is no feed must leave error details on a channel row inserted beforehand. The date test
 * calls ParseDate directly, without a server.
 */
package com.melrolin.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.melrolin.FeedServer;
import com.melrolin.database.DB;

import com.melrolin.AppTest;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds served on this machine, parsed through FeedManager, end up in PodProvider.
 */

public class FeedStoreTest extends AppTest {
    /**
     * Every resolver query in these tests runs against the Robolectric application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Turns each row into title|url|pubtime, newest first, so one string assertion checks three
     * columns and the order together.
     */
    private List<String> episodeTitles(long channelId) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(DB.Episode.CONTENT_URI, null,
                "ep_parent = ?", new String[]{String.valueOf(channelId)}, "ep_pubtime DESC")) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndex("ep_title")) + "|" + c.getString(c.getColumnIndex("ep_url"))
                        + "|" + c.getLong(c.getColumnIndex("ep_pubtime")));
            }
        }
        return titles;
    }

    /**
     * Fails the test when the feed URL has no channel row; otherwise returns the _id of the first
     * matching row.
     */
    private long channelId(String feed) {
        try (Cursor c = context.getContentResolver().query(DB.Channel.CONTENT_URI, null,
                "ch_feedlink = ?", new String[]{feed}, null)) {
            assertTrue("no channel row for " + feed, c.moveToFirst());
            return c.getLong(c.getColumnIndex("_id"));
        }
    }

    @Test
    public void rss2FeedIsStoredWithItsEpisodes() throws Exception {
        // try-with-resources closes the server, so its URLs only work inside the block.
        try (FeedServer server = new FeedServer()) {
            String feed = server.url("rss2.xml");
            assertEquals(2, FeedManager.parse(context, feed));
            long id = channelId(feed);
            try (Cursor c = context.getContentResolver().query(DB.Channel.CONTENT_URI, null, "_id = ?",
                    new String[]{String.valueOf(id)}, null)) {
                c.moveToFirst();
                assertEquals("Harbour Talk", c.getString(c.getColumnIndex("ch_title")));
                assertEquals("http://example.org/harbour.png", c.getString(c.getColumnIndex("ch_imageurl")));
            }
            List<String> episodes = episodeTitles(id);
            // Low Tide comes first because its pubtime is 86400000 ms, one day, later than High
            // Tide's.
            assertEquals("Low Tide|http://example.org/harbour/2.mp3|1583229600000", episodes.get(0));
            assertEquals("High Tide|http://example.org/harbour/1.mp3|1583143200000", episodes.get(1));
            // A second refresh of the same feed adds nothing.
            assertEquals(0, FeedManager.parse(context, feed));
            // The rows are counted again, because a 0 return alone would not rule out duplicate
            // rows.
            assertEquals(2, episodeTitles(id).size());
        }
    }

    @Test
    public void atomFeedIsStoredWithItsEpisodes() throws Exception {
        try (FeedServer server = new FeedServer()) {
            String feed = server.url("atom.xml");
            assertEquals(1, FeedManager.parse(context, feed));
            List<String> episodes = episodeTitles(channelId(feed));
            assertEquals("Seeds|http://example.org/garden/1.mp3|1583395200000", episodes.get(0));
        }
    }

    @Test
    public void durationsInPlainSecondsAreStoredInMilliseconds() throws Exception {
        try (FeedServer server = new FeedServer()) {
            String feed = server.url("durations.xml");
            assertEquals(2, FeedManager.parse(context, feed));
            try (Cursor c = context.getContentResolver().query(DB.Episode.CONTENT_URI, null,
                    "ep_parent = ?", new String[]{String.valueOf(channelId(feed))}, "ep_pubtime DESC")) {
                c.moveToNext();
                // Rows come newest first: the first holds 600 s as 600000 ms, and the second holds
                // 90500 ms, so parts of a second are kept.
                assertEquals(600000, c.getLong(c.getColumnIndex("ep_dur")));
                c.moveToNext();
                assertEquals(90500, c.getLong(c.getColumnIndex("ep_dur")));
            }
        }
    }

    @Test
    public void pageThatIsNoFeedLeavesAnErrorOnTheChannel() throws Exception {
        try (FeedServer server = new FeedServer()) {
            String page = server.url("page.html");
            // The channel row is inserted first, so the failed parse has a row to record its error
            // on.
            ContentValues values = new ContentValues();
            values.put("ch_title", "waiting");
            values.put("ch_feedlink", page);
            context.getContentResolver().insert(DB.Channel.CONTENT_URI, values);

            assertEquals(0, FeedManager.parse(context, page));
            try (Cursor c = context.getContentResolver().query(DB.Channel.CONTENT_URI, null,
                    "ch_feedlink = ?", new String[]{page}, null)) {
                c.moveToFirst();
                assertNotNull(c.getString(c.getColumnIndex("ch_stacktrace")));
                // After the failure the channel has a stack trace and a last-check value of -1.
                assertEquals(-1, c.getLong(c.getColumnIndex("ch_lastcheck")));
            }
        }
    }

    @Test
    public void rssDatesInTheirVariantsAreRead() throws Exception {
        // All four spellings name the same instant and so give the same epoch milliseconds:
        // without a weekday and with GMT, with a +0100 offset, the hour one later and no seconds,
        // and with a two-digit year.
        assertEquals(1583229600000L, ParseDate.parse("Tue, 03 Mar 2020 10:00:00 +0000"));
        assertEquals(1583229600000L, ParseDate.parse("3 Mar 2020 10:00:00 GMT"));
        assertEquals(1583229600000L, ParseDate.parse("Tue, 03 Mar 2020 11:00 +0100"));
        assertEquals(1583229600000L, ParseDate.parse("Tue, 03 Mar 20 10:00:00 +0000"));
        try {
            ParseDate.parse("yesterday");
            // AssertionError is not a ParseException, so the catch below does not swallow it, and
            // the test fails if parse returns normally.
            throw new AssertionError("an unreadable date must throw");
        } catch (java.text.ParseException expected) {
        }
    }
}
