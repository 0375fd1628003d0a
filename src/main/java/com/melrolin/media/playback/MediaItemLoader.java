/*
 * Builds the list of playable audio episodes for a media browser request off the main thread and
 * returns it when done. The query uses the playlist or queue column depending on classic mode. It
 * keeps rows where that column is set and the episode is not marked as video, sorted by that
 * column. Each row becomes a playable item whose media id is the row id. The list is empty when
 * the cursor is null or has no rows.
 */
package com.melrolin.media.playback;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.melrolin.Preferences;
import com.melrolin.database.DB;

import java.util.ArrayList;
import java.util.List;

public class MediaItemLoader extends AsyncTask<Void, Void, Void> {

    private List<MediaBrowserCompat.MediaItem> list;
    private MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result;
    private Context context;

    public MediaItemLoader(Context context, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        this.context = context;
        this.result = result;
        this.list = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final boolean classicMode = Preferences.getClassicMode(context);
        // The column is both filter and sort key: in classic mode the selection is "ep_playlist IS
        // NOT NULL AND ep_isvideo != ?", ordered by "ep_playlist ASC".
        String order = classicMode ? "ep_playlist" : "ep_queue";

        // Under SQL comparison rules, rows whose ep_isvideo is NULL fail "!= ?" as well as rows
        // equal to "1".
        Cursor cursor = context.getContentResolver().query(
                DB.Episode.CONTENT_URI, null,
                order + " IS NOT NULL AND ep_isvideo != ?",
                new String[]{"1"},
                order + " ASC");

        while (cursor != null && cursor.moveToNext()) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(cursor.getString(cursor.getColumnIndex("_id")));
            builder.setTitle(cursor.getString(cursor.getColumnIndex("ep_title")));
            builder.setDescription(cursor.getString(cursor.getColumnIndex("ep_description")));
            builder.setSubtitle(cursor.getString(cursor.getColumnIndex("ch_title")));

            // Any failure, such as a missing image URL, leaves the item without an icon instead of
            // ending the loop.
            try {
                builder.setIconUri(Uri.parse(cursor.getString(cursor.getColumnIndex("ch_imageurl"))));
            } catch (Exception ignored) {
            }

            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            list.add(item);
        }
        if (cursor != null)
            cursor.close();

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // Runs on the main thread after the loop, sending the whole list at once.
        result.sendResult(list);
    }
}
