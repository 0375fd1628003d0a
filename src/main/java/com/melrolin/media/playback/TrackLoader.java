/*
 * Loads one episode off the UI thread and hands it to the playback object, which it either
 * prepares and plays or stops. The episode is the one given, the next or previous non-video entry
 * of the current list, or the stored "lastplayed" id when none is given. doInBackground reads the
 * episode row, its channel's image URL and chapters, and builds a SongInfo. It also checks the
 * local file and decodes a cached cover image. onPostExecute then passes the result to
 * Playback.prepareAndPlay, or calls Playback.handleStop when nothing was found.
 */
package com.melrolin.media.playback;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melrolin.App;
import com.melrolin.Preferences;
import com.melrolin.database.DB;
import com.melrolin.media.SongInfo;
import com.melrolin.utils.ChapterCursor;
import com.melrolin.utils.Misc;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TrackLoader extends AsyncTask<Void, Void, SongInfo> {


    private SongInfo songinfo;
    /**
     * Previous track; only its isStream flag is used, to pick the list column for next/previous
     * lookups; stays null with the id constructor.
     */
    private SongInfo oldSonginfo;
    /**
     * Starting episode id; null means fall back to the "lastplayed" preference, and it is replaced
     * by the neighbour id when direction is non-zero.
     */
    private Long id;
    private final Playback playback;
    /**
     * 0 loads id itself, JUMP_TO_NEXT moves forward, and any other non-zero value moves backward.
     */
    private final int direction;
    private final Context context;

    private final ContentResolver cres;
    private final SharedPreferences prefs;

    /**
     * Direction codes compared against the direction argument; 0 is the third, plain-load case.
     */
    static final int JUMP_TO_NEXT = -16;
    static final int JUMP_TO_PREVIOUS = -32;



    /**
     * A null song yields a null id, so the loader falls back to the last played episode.
     */
    public TrackLoader(SongInfo o, int direction, Playback playback, Context c) {
        super();
        oldSonginfo = o;
        this.id = (o == null) ? null : o.id;
        this.playback = playback;
        this.direction = direction;
        context = c;
        cres = c.getContentResolver();
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
    }


    public TrackLoader(Long trackID, int direction, Playback playback, Context c) {
        super();
        this.id = trackID;
        this.playback = playback;
        this.direction = direction;
        context = c;
        cres = c.getContentResolver();
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
    }


    /**
     * Returns the entry after the last occurrence of the id, or -1 at the end; e.g. list [4,7,9]:
     * 7 gives 9, 9 gives -1, and an id not in the list (index -1) gives 4.
     */
    private Long findNextAudioTrack( long currentTrackId) {

        final List<Long> l = getCurrentPlayListWithoutVideo();
        final int current = l.lastIndexOf(currentTrackId);
        if(current == (l.size() - 1)) {
            return -1L;
        } else  {
            return l.get(current + 1);
        }
    }


    /**
     * Same walk over the reversed list, so with [4,7,9]: 7 gives 4 and 4 gives -1; an empty list
     * also gives -1 because index -1 equals size-1.
     */
    private long findPreviousAudioTrack(long currentTrackId) {
        final List<Long> l = getCurrentPlayListWithoutVideo();
        Collections.reverse(l);
        final int current = l.lastIndexOf(currentTrackId);

        if(current == (l.size() - 1)) {
            return -1L;
        } else  {
            return l.get(current + 1);
        }
    }

    private List<Long> getCurrentPlayListWithoutVideo() {

        final List<Long> l = new LinkedList<>();
        // Streams and classic mode order by playlist position, everything else by queue position;
        // rows where that column is null are not in the list.
        final String sorting_column = (oldSonginfo != null && oldSonginfo.isStream) || Preferences.getClassicMode(context) ? "ep_playlist" : "ep_queue";
        Cursor cur = context.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{"_id"}, sorting_column + " IS NOT NULL AND ep_isvideo != ?", new String[]{"1"},
                sorting_column + " ASC");

        while (cur.moveToNext()) {
            l.add(cur.getLong(0));
        }
        cur.close();
        return l;
    }





    protected void onPreExecute() {
        playback.updateState(6);
    }

    protected SongInfo doInBackground(Void... arg0) {
        if (id == null) {
            // Value written by TrackSaver; 0 is used when nothing was saved yet.
            id = prefs.getLong("lastplayed", 0);
        }
        // A -1 from the neighbour lookup is queried as an id below; when no row matches, songinfo
        // stays null and playback is stopped.
        if(direction != 0) {
            //Load next or previous audio
            id = (direction == JUMP_TO_NEXT) ? findNextAudioTrack(id): findPreviousAudioTrack(id);
        }
        songinfo = null;


        Cursor cur = cres.query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(id)}, null);
        if (cur.moveToFirst()) {
            songinfo = new SongInfo();
            songinfo.id = id;
            songinfo.position = cur.getInt(cur.getColumnIndex("ep_position"));
            // Concatenating with "" keeps these fields non-null; a null column becomes the text
            // "null".
            songinfo.title = ""+cur.getString(cur.getColumnIndex("ep_title"));
            songinfo.url = ""+cur.getString(cur.getColumnIndex("ep_url"));
            songinfo.artist = cur.getString(cur.getColumnIndex("ch_title"));
            songinfo.pubtime = cur.getLong(cur.getColumnIndex("ep_pubtime"));
            songinfo.description = ""+cur.getString(cur.getColumnIndex("ep_description"));
            // Local file name comes from the URL and the episode hash, the same hash that keys the
            // chapters below.
            songinfo.filePath = new File(App.getInstance().getDownloadDir(), Misc.makeFileName(songinfo.url, cur.getString(cur.getColumnIndex("ep_hash")))).getAbsolutePath();

            final String channelID = cur.getString(cur.getColumnIndex("ep_parent"));
            final String hash = cur.getString(cur.getColumnIndex("ep_hash"));

            songinfo.chaptercursor = new ChapterCursor(hash, context);
            // Keeps chaptercursor null unless chapters exist, so callers only need a null check.
            if(!songinfo.chaptercursor.hasChapters()) {
                songinfo.chaptercursor = null;
            }

            Cursor channelCur = cres.query(DB.Channel.CONTENT_URI, new String[]{"ch_imageurl"}, "_id = ?", new String[]{channelID}, null);
            if(channelCur.moveToFirst()) {
                songinfo.imageUrl = channelCur.getString(channelCur.getColumnIndex("ch_imageurl"));
            }
            channelCur.close();

            // No downloaded file means the episode is played from its URL.
            songinfo.isStream = !new File(songinfo.filePath).exists();
            if (!TextUtils.isEmpty(songinfo.imageUrl)) {
                // Cover is read from the external cache under the image URL's hashCode plus
                // ".png"; decoding is only attempted when the channel has an image URL.
                File f = new File(context.getExternalCacheDir(), String.valueOf(songinfo.imageUrl.hashCode()) + ".png");
                songinfo.bitmap = Misc.decodeInSampleSize(f.getAbsolutePath(), 500);
            }

        }
        cur.close();
        return songinfo;
    }


    protected void onPostExecute(SongInfo info) {
        // Runs on the UI thread; a missing episode row stops playback instead of playing.
        if (info == null) {
            playback.handleStop();
        } else {
            playback.prepareAndPlay(info);
        }
    }
}
