/*
 * Turns parsed channels, episodes and chapters into ContentValues and writes them through the
 * content resolver. Channel writes are static and happen at once, keyed by feed link. Episodes and
 * their chapters go into two instance batches that writeEpisodeBatch bulk-inserts, trims to the
 * cache limit and then clears. Titles are stripped of control characters before being stored, and
 * the cleaned title is written back into the parsed object.
 */
package com.melrolin.parser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.text.Html;
import android.text.TextUtils;

import com.melrolin.database.Channel;
import com.melrolin.database.DB;
import com.melrolin.database.Episode;
import com.melrolin.database.PodloveSimpleChapters;
import com.melrolin.utils.Misc;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class DatabaseWriter {

    /**
     * Rows are queued by batchEpisode and written once by writeEpisodeBatch, which clears both
     * batches.
     */
    private List<ContentValues> mEpisodeBatch = new LinkedList<>();
    private List<ContentValues> mChapterBatch = new LinkedList<>();
    private Context mContext;

    public DatabaseWriter(Context c) {
        mContext = c;
    }

    /**
     * Mutates chan.title in place, so the caller's object holds the cleaned title afterwards.
     */
    private static ContentValues getContentValuesAndSanitize(Channel chan) {

        ContentValues cv = new ContentValues();

        //String.trim only removes ascii whitespace chars
        if(chan.title != null) {
            chan.title = chan.title.replaceAll("\\p{Cntrl}", "").trim();//remove control characters
        }

        cv.put("_id", chan.id);
        cv.put("ch_title", chan.title);
        cv.put("ch_description", chan.description);
        cv.put("ch_feedlink", chan.feedlink);
        cv.put("ch_weblink", chan.weblink);
        cv.put("ch_imageurl", chan.imageurl);
        cv.put("ch_etag", chan.etag);
        return cv;
    }

    private static void insertChan(Context c, Channel chan) {
        ContentValues cv = getContentValuesAndSanitize(chan);
        // Null _id lets the provider assign a new id.
        cv.putNull("_id");
        // Reads the new id from the last segment of the returned row URI, so later episodes can
        // point at this channel.
        chan.id = Long.valueOf(c.getContentResolver().insert(DB.Channel.CONTENT_URI, cv).getLastPathSegment());
    }

    private static void updateChan(Context c, Channel chan) {
        ContentValues cv = getContentValuesAndSanitize(chan);
        // Update matches the row by feed link, not by id.
        c.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "ch_feedlink = ?", new String[]{chan.feedlink});
    }

    static void writeChan(Context context, Channel chan) {
        // -1 marks a channel not yet stored.
        if(chan.id == -1) {
            DatabaseWriter.insertChan(context, chan);
        } else {
            DatabaseWriter.updateChan(context, chan);
        }
    }

    static void writeLastChecked(Context context, Channel chan) {
        ContentValues cv = new ContentValues();
        cv.put("ch_lastcheck", System.currentTimeMillis());
        // A successful check clears any error recorded by writeParseError.
        cv.putNull("ch_stacktrace");
        context.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "ch_feedlink = ?", new String[]{chan.feedlink});
    }

    static void writeParseError(Context c, String chanfeedlink, Exception error) {
        ContentValues cv = new ContentValues();
        cv.putNull("ch_etag");
        cv.put("ch_lastcheck", -1); //FIXME we could use lastcheck == 0 to handle this scenario...
        cv.put("ch_stacktrace", Misc.serializeToBase64(error));
        c.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "ch_feedlink = ?", new String[]{chanfeedlink});
    }

    void batchEpisode(Episode episode, Channel chan) {

        // Episodes that are not podcasts or have no enclosure are not batched.
        ContentValues c = getContentValuesAndSanitize(episode);

        // Only the first enclosure is stored, even when an entry lists several.
        if ((episode.isPodcast()) && !episode.enclosures.isEmpty()) {
            final Episode.Enclosure enc = (Episode.Enclosure) episode.enclosures.iterator().next();
            if(TextUtils.isEmpty(enc.url)) {
                return; //drop episodes without an enclosure url
            }
            // Non-video rows get SQL NULL rather than "0".
            c.put("ep_isvideo", (enc.isVideo) ? "1" : null);
            c.put("ep_size", enc.size);
            c.put("ep_url", enc.url);
            c.put("ep_type", enc.type);
            c.put("ep_splaylist", 1); //all episodes are in playlist by default
            // Hash comes from feed link plus guid, or plus enclosure URL when there is no guid; it
            // names the download file and keys the chapters.
            c.put("ep_hash", Misc.md5(!TextUtils.isEmpty(episode.guid) ? (chan.feedlink + episode.guid) : (chan.feedlink + enc.url)));
            if(episode.chapters.size() > 0) {
                mChapterBatch.addAll(getContentValuesAndSanitize(episode.chapters, c.getAsString("ep_hash")));
            }

            // Adds a copy to the batch.
            mEpisodeBatch.add(new ContentValues(c));
        }

    }


    /**
     * Requires at least one batched episode; ep_parent of the first row is taken as the channel
     * for all rows.
     */
    int writeEpisodeBatch(int cachelimit) throws Exception {
        if(mEpisodeBatch.isEmpty()) {
            throw new Exception("feed contains no podcasts");
        }
        final String chanID = mEpisodeBatch.get(0).getAsString("ep_parent");
        final ContentResolver cres = mContext.getContentResolver();
        
        if(cachelimit > 0) {
            Collections.sort(mEpisodeBatch, new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues lhs, ContentValues rhs) {
                    // Operands are swapped, so the batch is sorted newest pubtime first.
                    final long lval = rhs.getAsLong("ep_pubtime"), rval = lhs.getAsLong("ep_pubtime");
                    return (lval < rval) ? -1 : ((lval > rval) ? 1 : 0);
                }
            });

            //get a list of the freshest episodes
            Set<Long> freshset = new HashSet<>();
            for (ContentValues item : mEpisodeBatch) {
                freshset.add(item.getAsLong("ep_pubtime"));
            }
            //do not let mEpisodeBatch shrink under it's own set size
            if ((freshset.size() >= cachelimit) && (mEpisodeBatch.size() >= cachelimit)) {
                mEpisodeBatch = mEpisodeBatch.subList(0, cachelimit);
            }

            freshset.clear();
        }

        int numrows = cres.bulkInsert(DB.Episode.CONTENT_URI, mEpisodeBatch.toArray(new ContentValues[mEpisodeBatch.size()]));
        mEpisodeBatch.clear();

        try {
            // Chapter rows that break a database constraint abort only this insert; the episodes
            // are already stored.
            cres.bulkInsert(DB.Chapter.CONTENT_URI, mChapterBatch.toArray(new ContentValues[mChapterBatch.size()]));
        } catch (SQLiteConstraintException scex) {
            //ignore
        }
        mChapterBatch.clear();

        //FIXME double check this cleanup query again, possibly rewrite it with sql, did anybody say "LIMIT" ?
        if(cachelimit > 0) {
            //delete the oldest or logically latest by publishing time
            Cursor cur = cres.query(DB.Episode.CONTENT_URI, new String[]{" DISTINCT(ep_pubtime) AS ep_pubtime"},
            		"ep_parent = ?", new String[]{chanID}, "ep_pubtime DESC");
            // Row cachelimit-1 holds the cachelimit-th newest distinct pubtime; e.g. limit 3 over
            // 50,40,30,20 gives 30, so only 20 is deleted; with fewer distinct times nothing is
            // deleted.
            if(cur.moveToPosition(cachelimit - 1)) {
                String pubtime = cur.getString(cur.getColumnIndex("ep_pubtime"));
                cres.delete(DB.Episode.CONTENT_URI, "ep_parent = ? AND ep_pubtime < ?", new String[]{chanID, pubtime});
            }
            cur.close();
        }
        return numrows;
    }

    private static ContentValues getContentValuesAndSanitize(Episode episode) {
        ContentValues cv = new ContentValues();
        //String.trim only removes ascii whitespace chars
        if(episode.title != null) {
            // Control characters are removed before trim.
            episode.title = episode.title.replaceAll("\\p{Cntrl}", "").trim();
        }

        cv.put("ep_title", episode.title);
        cv.put("ep_description", episode.description);
        cv.put("ep_parent", episode.parent);
        cv.put("ep_pubtime", episode.pubtime);
        // Payment text is reduced from HTML to plain text before storage.
        episode.flattr = Html.fromHtml(episode.flattr).toString();
        cv.put("ep_payment", episode.flattr);
        cv.put("ep_dur", episode.duration);
        return cv;
    }

    private static List<ContentValues> getContentValuesAndSanitize(Set<PodloveSimpleChapters> set, String episodeID) {
        List<ContentValues>l = new LinkedList<>();
        for(PodloveSimpleChapters chap : set) {
            ContentValues cv = new ContentValues();
            //String.trim only removes ascii whitespace chars
            if(chap.title != null) {
                chap.title = chap.title.replaceAll("\\p{Cntrl}", "").trim();
            }
            // Chapters link to their episode by its hash, not by row id.
            cv.put("cp_ep", episodeID);
            cv.put("cp_tt", chap.title);
            cv.put("cp_st", chap.time);
            cv.put("cp_lk", chap.link);
            cv.put("cp_im", chap.imageurl);
            l.add(cv);
        }
        return l;
    }

}
