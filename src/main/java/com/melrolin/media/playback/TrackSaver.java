/*
 * Stores playback progress of one episode: the UI-thread step records it as "lastplayed" for
 * TrackLoader, and the background step writes position, duration and listened percentage into the
 * episode row.
 */
package com.melrolin.media.playback;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melrolin.database.DB;

public class TrackSaver extends AsyncTask<Void, Void, Void> {

	private final long id;
	private final long position;
	private final long duration;

    private final ContentResolver res;
    private final SharedPreferences prefs;

	public TrackSaver(long songID, long pos, long dur, Context c) {
		super();
		this.id = songID;
		this.position = pos;
		this.duration = dur;
        this.res = c.getContentResolver();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(c);
	}

	protected void onPreExecute() {
		// apply() saves asynchronously, so the preference is queued before the database update
		// starts.
		prefs.edit().putLong("lastplayed", id).apply();
	}

	protected Void doInBackground(Void... arg0) {
		ContentValues cv = new ContentValues();
		cv.put("ep_position", position);
		cv.put("ep_dur", duration);
		// Percentage scaled by 100 after rounding; e.g. position 30000 of 120000 gives 25, stored
		// as 2500.
		cv.put("ep_listened", (int)(Math.round(((((double)position) / ((double)duration)) * 100)) * 100));
		res.update(DB.Episode.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});
		return null;
	}

}
