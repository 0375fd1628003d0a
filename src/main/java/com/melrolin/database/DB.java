/*
 * Holds the content provider's authority, the database name and version, and for each table its
 * name, content URIs and column-name constants. Backup, Channel and TagsAdapter build their
 * queries, inserts and cursor column lookups from these strings, so changing a constant's value
 * changes which provider path or column that code addresses.
 */
package com.melrolin.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DB {
	public static final String DATABASE_NAME = "db.db";
	public static final int DATABASE_VERSION = 8;
	public static final String AUTHORITY = "ait.podka.database.PodProvider";

	/**
	 * Channel table entries
	 */
	public static final class Channel implements BaseColumns {

		// database table
		public static final String TABLE_NAME = "channel";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/channel");
		public static final Uri CONTENT_URI_W_TAGS = Uri.parse("content://"
				+ AUTHORITY + "/channel_w_tags");

		/**
		 * The _BASE form ends with a slash so that a row id can be appended to address a single
		 * row.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://"
				+ AUTHORITY + "/channel/");

		// Channel record columns
		public static final String ETAG = "ch_etag";
		/**
		 * Each column name carries its table's prefix (ch_, ep_, cp_, tg_), so names from
		 * different tables stay distinct.
		 */
		public static final String TITLE = "ch_title";
		public static final String DESCRIPTION = "ch_description";
		public static final String WEBLINK = "ch_weblink";
		public static final String IMAGEURL = "ch_imageurl";
		public static final String EXCEPTION = "ch_stacktrace";
		public static final String FEEDLINK = "ch_feedlink";
		/**
		 * Channel reads this column as a long, and a value of -1 here sets its isError flag.
		 */
		public static final String LASTCHECK = "ch_lastcheck";
		/**
		 * Backup exports and imports this column as the cachelimit attribute, and Channel reads it
		 * with getInt.
		 */
		public static final String CACHE_LIMIT = "ch_climit";
		/**
		 * Channel treats this column, NOTIFICATIONS and DISABLED as set only when they hold 1, and
		 * Backup carries the first two in OPML as text.
		 */
		public static final String AUTODOWNLOAD = "ch_autod";
		public static final String NOTIFICATIONS = "ch_notif";
		public static final String DISABLED = "ch_disabled";

		// this column, number of successflly re-freshed episodes
		public static final String META_NEW_AFTER_REFRESH_COUNT = "ch_newcount";

		public static final String META_LASTEPISODETIME = "ch_leptime";
		public static final String META_COUNT = "ch_count";

	}

	/**
	 * Episode table entries
	 */
	public static class Episode implements BaseColumns {

		// database table
		public static final String TABLE_NAME = "episode";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/episode");
		public static final Uri CONTENT_URI_W_TAGS = Uri.parse("content://"
				+ AUTHORITY + "/episode_w_tags");

		/**
		 * Same id-base pattern as the channel table: append a row id to address one episode.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://"
				+ AUTHORITY + "/episode/");

		// Episode record columns
		public static final String PUBTIME = "ep_pubtime";
		public static final String TITLE = "ep_title";
		public static final String DESCRIPTION = "ep_description";
		public static final String HASH = "ep_hash";
		public static final String ENC_URL = "ep_url";
		public static final String ENC_SIZE = "ep_size";
		public static final String ENC_TYPE = "ep_type";
		public static final String DURATION = "ep_dur";
		public static final String POSITION = "ep_position";
		public static final String PARENT = "ep_parent";
		public static final String LISTENED = "ep_listened";
		public static final String WHEN_DOWNLOADED = "ep_history";
		public static final String DOWNLOADMESSAGE = "ep_error";
		public static final String DOWNLOAD_LIST = "ep_queue";
		public static final String SECONDARYPLAYLIST = "ep_playlist";
		public static final String IS_NEW_AFTER_REFRESH = "ep_splaylist";
		
		public static final String BITMASK = "ep_mask";
		public static final String PAYMENT = "ep_payment";

		public static final String ISVIDEO = "ep_isvideo";
	}

	/**
	 * Chapter table entries
	 */
	@Deprecated
	public static class Chapter implements BaseColumns {

		// database table
		public static final String TABLE_NAME = "cp";
		// content provider
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/chapter");
		// Chapter columns
		public static final String TITLE = "cp_tt";
		public static final String START = "cp_st";
		public static final String LINK = "cp_lk";
		public static final String IMAGE = "cp_im";
		public static final String EPISODE = "cp_ep";

	}

	/**
	 * Tag table entries
	 */
	public static class Tag implements BaseColumns {

		// database table
		public static final String TABLE_NAME = "tag";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/tag");

		/**
		 * Same id-base pattern, used to address one tag row.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://"
				+ AUTHORITY + "/tag/");

		// Tag columns
		public static final String NAME = "tg_name";
		public static final String FEED = "tg_feed";
		/**
		 * TagsAdapter shows this column's text in the second text view of each tag row, next to
		 * NAME.
		 */
		public static final String META_SHARED = "tg_shared";

	}
}
