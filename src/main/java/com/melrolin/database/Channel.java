/*
 * Loads one channel row from the content provider into a plain object, looked up by feed link or
 * by row id. Each constructor runs a query, and populateFromDB copies the first matching row's
 * columns into fields and closes the cursor.
 */
package com.melrolin.database;

import android.content.Context;
import android.database.Cursor;

import java.net.URL;

public class Channel {
	/**
	 * Stays -1 when no row matched, marking a failed lookup.
	 */
	public long id = -1;
	public long lastCheck;
	public String title;
	public String description;
	public String weblink;
	public String feedlink;
	public String imageurl;

	public String etag;

	public String stackTrace;

	public boolean isDisabled;
	public boolean isError;
	public boolean isAutoDownloadEnabled;
	public boolean isNotificationsEnabled;
	public int cacheLimit;

	public int cachelimit;
	public String stacktrace;

	@Override
	public String toString() {
		return "\n feedlink: " + this.feedlink + "\n etag: " + this.etag
				+ "\n title: " + this.title + "\n cachelimit: " + this.cachelimit
				+ "\n weblink: " + this.weblink  + "\n description: " + this.description + "\n imageurl: " + this.imageurl +  "\n ID: " + this.id + "\n lastCheck: "
				+ this.lastCheck + "\n stackTrace: " + this.stackTrace;
	}

	// get channel by link
	public Channel(URL url, Context context) {
		// Set before the query, so the object keeps the requested link even when no row is found.
		this.feedlink = url.toExternalForm();
		populateFromDB(context.getContentResolver().query(DB.Channel.CONTENT_URI,
				null, DB.Channel.FEEDLINK + " = ?", new String[]{url.toExternalForm()}, null));
	}

	/**
	 * Only the first row is read, and the cursor is closed on both branches, so the caller must
	 * not use it afterwards.
	 */
	private void populateFromDB(Cursor c) {
		if (c != null && c.moveToFirst()) {
			this.etag = c.getString(c.getColumnIndex(DB.Channel.ETAG));
			this.title = c.getString(c.getColumnIndex(DB.Channel.TITLE));
			this.description = c.getString(c.getColumnIndex(DB.Channel.DESCRIPTION));
			this.stacktrace = c.getString(c.getColumnIndex(DB.Channel.EXCEPTION));
			this.feedlink = c.getString(c.getColumnIndex(DB.Channel.FEEDLINK));
			this.lastCheck = c.getLong(c.getColumnIndex(DB.Channel.LASTCHECK));
			this.cachelimit = c.getInt(c.getColumnIndex(DB.Channel.CACHE_LIMIT));
			this.id = c.getLong(c.getColumnIndex(DB.Channel._ID));
			// These flags count as set only when the column holds exactly 1; any other value,
			// including a null read as 0, gives false.
			this.isAutoDownloadEnabled = c.getShort(c
					.getColumnIndex(DB.Channel.AUTODOWNLOAD)) == 1;
			this.isNotificationsEnabled = c.getShort(c
					.getColumnIndex(DB.Channel.NOTIFICATIONS)) == 1;
			this.isDisabled = c.getShort(c
					.getColumnIndex(DB.Channel.DISABLED)) == 1;
			// isError is true exactly when the last-check column holds -1.
			this.isError = c.getShort(c
					.getColumnIndex(DB.Channel.LASTCHECK)) == -1;
			this.cacheLimit = c.getInt(c
					.getColumnIndex(DB.Channel.CACHE_LIMIT));
			c.close();
		} else {
			if (c != null)
				c.close();
			this.id = -1;
		}
	}

	// ID based
	public Channel(long cid, Context context) {
		System.currentTimeMillis();
		// Same lookup keyed by _ID, with the id bound as a string argument.
		populateFromDB(context.getContentResolver().query(DB.Channel.CONTENT_URI, null, DB.Channel._ID
				+ " = ?", new String[]{String.valueOf(cid)}, null));
	}
}
