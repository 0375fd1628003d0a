/*
 * Holds one chapter mark of an episode: a start time, title, link and image URL. It is built
 * either from a database cursor row or from raw strings whose start time is parsed by
 * Misc.parseNormalPlayTime. Two chapters are equal when time and title match; link and image URL
 * play no part in equality.
 */
package com.melrolin.database;

import android.database.Cursor;

import com.melrolin.utils.Misc;

import java.text.ParseException;

public class PodloveSimpleChapters {

	public int time;
	public String title;
	public String link;
	public String imageurl;

	private PodloveSimpleChapters(Cursor c) {
		// The stored start value is read as a long and narrowed to int.
		time = (int) c.getLong(c.getColumnIndex("cp_st"));
		title = c.getString(c.getColumnIndex("cp_tt"));
		link = c.getString(c.getColumnIndex("cp_lk"));
		imageurl = c.getString(c.getColumnIndex("cp_im"));
	}

	public static PodloveSimpleChapters createFromCursorRow(Cursor c) {
		return new PodloveSimpleChapters(c);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PodloveSimpleChapters)) return false;
		PodloveSimpleChapters other = (PodloveSimpleChapters) o;
		return time == other.time && (title == null ? other.title == null : title.equals(other.title));
	}

	@Override
	public int hashCode() {
		return (int) time ^ title.hashCode();
	}

	@Override
	public String toString() {
		return time + title;
	}

	public PodloveSimpleChapters(String start, String title, String link, String imageurl) throws ParseException {
		this.time = (int) Misc.parseNormalPlayTime(start);
		// Null text arguments become empty strings here, while the cursor constructor keeps
		// whatever the row holds, including null.
		this.title = title == null ? "" : title;
		this.link = link == null ? "" : link;
		this.imageurl = imageurl == null ? "" : imageurl;
	}
}
