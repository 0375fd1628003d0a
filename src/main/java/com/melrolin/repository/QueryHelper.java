package com.melrolin.repository;

import android.content.Context;
import android.database.Cursor;

import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import java.util.ArrayList;
import java.util.List;

public class QueryHelper {

    /**
     * Returns MD5 hashes of at most 200 feed links, sorted by link. The limit is tacked onto the
     * sort clause because query() has no limit argument. Returns an empty list, never null, when
     * there are no rows.
     */
    public static List<String> getFeedsHashes(Context context) {
        String limit = " limit " + 200;

        Cursor cursor = context.getContentResolver().query(
                DB.Channel.CONTENT_URI,
                new String[]{"ch_feedlink"},
                null,
                null,
                "ch_feedlink" + limit);

        List<String> hashes;
        if (cursor != null && cursor.moveToFirst()) {
            hashes = new ArrayList<>(cursor.getCount());
            do {
                hashes.add(Misc.md5(cursor.getString(0)));
            } while (cursor.moveToNext());
        } else hashes = new ArrayList<>();
        if (cursor != null) cursor.close();
        return hashes;
    }
}
