/*
 * Runs listing and counting queries on the Channel and Episode content URIs through the
 * ContentResolver. Each method opens and closes its own cursor. Each method returns an empty list
 * or zero when the resolver gives no cursor.
 */
package com.melrolin.repository;

import android.content.Context;
import android.database.Cursor;

import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import java.util.ArrayList;
import java.util.List;

public class QueryHelper {

    public static List<String> getFeedsHashes(Context context) {
        // The limit clause is appended to the sort order. At most 200 feed links, in feed-link
        // order, are hashed.
        String limit = " limit " + 200;

        Cursor cursor = context.getContentResolver().query(
                DB.Channel.CONTENT_URI,
                new String[]{"ch_feedlink"},
                null,
                null,
                "ch_feedlink" + limit);

        List<String> hashes;
        // moveToFirst is false on an empty cursor, so the result is an empty list and never null.
        if (cursor != null && cursor.moveToFirst()) {
            hashes = new ArrayList<>(cursor.getCount());
            do {
                // Each feed link is replaced by its MD5 hash from Misc.md5.
                hashes.add(Misc.md5(cursor.getString(0)));
            } while (cursor.moveToNext());
        } else hashes = new ArrayList<>();
        if (cursor != null) cursor.close();
        return hashes;
    }

    /**
     * The feed links of all subscribed channels.
     */
    public static List<String> getSubscriptionsFeeds(Context context) {
        List<String> feeds = new ArrayList<>();
        // A null selection and sort order return every channel's feed link in provider order.
        Cursor cursor = context.getContentResolver().query(DB.Channel.CONTENT_URI,
                new String[]{"ch_feedlink"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                feeds.add(cursor.getString(0));
            }
            cursor.close();
        }
        return feeds;
    }

    public static boolean isSubscribed(Context context, String feedUrl) {
        // Binding the feed URL as an argument matches it exactly, with no SQL quoting needed.
        return count(context, DB.Channel.CONTENT_URI, "ch_feedlink = ?", new String[]{feedUrl}) > 0;
    }

    public static int getNumberOfSubscriptions(Context context) {
        return count(context, DB.Channel.CONTENT_URI, null, null);
    }

    public static int getNumberOfEpisodesWithPlayProgress(Context context) {
        // An episode counts if it has any saved position or any listened value above zero.
        return count(context, DB.Episode.CONTENT_URI, "ep_position > 0 OR ep_listened > 0", null);
    }

    public static int getNumberOfEpisodesInStreamsPlaylist(Context context) {
        return count(context, DB.Episode.CONTENT_URI, "ep_playlist IS NOT NULL", null);
    }

    /**
     * Counts rows by the cursor's getCount over an _id-only projection; a null cursor counts as 0.
     */
    private static int count(Context context, android.net.Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, selection, args, null);
        if (cursor == null) return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
