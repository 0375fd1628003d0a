/*
 * Serves podcast channels, episodes, tags and chapter rows from one SQLite database, mapping each
 * URI to a code through URIMATCHER. Reads build a table expression for that code, joining
 * per-channel episode aggregates onto channels, channel title and image onto episodes, and tags
 * onto either for the "_w_tags" views. Every write uses the single DBHelper instance and then
 * notifies the written URI. It also notifies the view URIs whose rows derive from it, because a
 * cursor only refreshes for the URI it was registered on. DBHelper turns foreign keys on, so
 * deleting a channel cascades to its episodes and tags, and deleting an episode cascades to
 * chapter rows keyed by ep_hash.
 */
package com.melrolin.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.melrolin.backup.Backup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PodProvider extends ContentProvider {

    /**
     * Built once in the static block and read-only afterwards. Each method switches on the code it
     * returns and throws IllegalArgumentException for unmatched URIs.
     */
    private static final UriMatcher URIMATCHER;
    private static final int POD_CHANNEL = 1;
    private static final int POD_SINGLE_CHANNEL = 2;
    private static final int POD_EPISODE = 3;
    private static final int POD_SINGLE_EPISODE = 4;
    private static final int POD_TAG = 5;
    private static final int POD_EPISODE_W_TAGS = 6;
    private static final int POD_CHANNEL_W_TAGS = 7;
    private static final int POD_CHAPTER = 8;

    static {
        URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URIMATCHER.addURI("ait.podka.database.PodProvider", "channel", POD_CHANNEL);
        // "#" matches a single numeric segment, so "episode/12" maps to POD_SINGLE_EPISODE while
        // "episode/abc" matches nothing.
        URIMATCHER.addURI("ait.podka.database.PodProvider", "channel/#", POD_SINGLE_CHANNEL);
        URIMATCHER.addURI("ait.podka.database.PodProvider", "episode", POD_EPISODE);
        URIMATCHER.addURI("ait.podka.database.PodProvider", "episode/#", POD_SINGLE_EPISODE);
        URIMATCHER.addURI("ait.podka.database.PodProvider", "tag", POD_TAG);
        URIMATCHER.addURI("ait.podka.database.PodProvider", "chapter", POD_CHAPTER);

        // virtual tables / views
        URIMATCHER.addURI("ait.podka.database.PodProvider", "channel_w_tags", POD_CHANNEL_W_TAGS);
        URIMATCHER.addURI("ait.podka.database.PodProvider", "episode_w_tags", POD_EPISODE_W_TAGS);
    }

    /**
     * Expands to " JOIN (SELECT _id AS c_id, ch_title, ch_imageurl FROM channel) ON (c_id =
     * ep_parent)". The alias keeps the channel id from clashing with the episode's own _id column.
     */
    private final String JOIN_CHANNELS_ON_EPISODES = String.format(" JOIN (SELECT %s AS c_id, %s, %s FROM %s) ON (c_id = %s)",
            "_id", "ch_title", "ch_imageurl", "channel", "ep_parent");
    /**
     * A LEFT JOIN keeps channels that have no episodes, with ch_count, ch_leptime and ch_newcount
     * NULL. For example, episodes with pubtimes 10, 20, 30 and ep_splaylist 1, 0, 1 give ch_count
     * 3, ch_leptime 30 and ch_newcount 2.
     */
    private final String JOIN_EPISODES_ON_CHANNELS = " LEFT JOIN (select ep_parent, count(*) as ch_count, max(ep_pubtime) as ch_leptime, sum(ep_splaylist) as ch_newcount from episode  group by ep_parent) on ep_parent = _id";
    /**
     * An inner join, so a channel appears once per tag and untagged channels drop out of the
     * channel_w_tags view.
     */
    private final String JOIN_TAGS_ON_CHANNELS = " JOIN (SELECT tg_feed, tg_name from tag) ON tg_feed = _id";
    /**
     * Likewise, an episode is repeated for each tag of its channel, and episodes of untagged
     * channels are left out.
     */
    private final String JOIN_TAGS_ON_EPISODES = " JOIN (SELECT tg_feed, tg_name from tag) ON tg_feed = ep_parent";
    private final String JOIN_CHANNELS_ON_TAGS = " JOIN (SELECT _id AS c_id, ch_title FROM channel) ON (c_id = tg_feed)";

    /**
     * No database work happens here; DBHelper opens the database on the first call that needs it.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // An empty array returns before the database is opened or anyone is notified.
        if (values.length == 0) return 0;
        SQLiteDatabase db = DBHelper.getInstance(getContext()).getWritableDatabase();
        String ttbl;
        switch (URIMATCHER.match(uri)) {
            case POD_CHANNEL:
                ttbl = DBHelper.CHANNEL_TABLE_NAME;
                break;
            case POD_EPISODE:
                ttbl = DBHelper.EPISODE_TABLE_NAME;
                break;
            case POD_CHAPTER:
                ttbl = DBHelper.CHAPTER_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int itr = 0, ttl = 0;

        // The column list comes from the first ContentValues only. Every later entry is bound by
        // the iteration order of its own key set, so all entries must carry the same keys.
        List<String> pa = new ArrayList<>();
        List<String> pb = new ArrayList<>();
        String query;
        for (Map.Entry<String, Object> set :
                values[0].valueSet()) {
            pb.add(set.getKey());
            pa.add("?");
        }

        // With keys ep_url and ep_parent this becomes "INSERT OR IGNORE INTO episode
        // (ep_url,ep_parent) VALUES(?,?)". A row that breaks a UNIQUE column such as ch_feedlink
        // or ep_hash is skipped instead of aborting the batch.
        query = String.format("INSERT OR IGNORE INTO %s (%s) VALUES(%s)", ttbl,
                TextUtils.join(",", pb),
                TextUtils.join(",", pa));

        SQLiteStatement statement = db.compileStatement(query);

        // All rows share one transaction, so a thrown exception rolls back every row of the batch.
        try {
            db.beginTransaction();
            for (ContentValues value : values) {
                itr = 0;
                for (Map.Entry<String, Object> set : value.valueSet()) {
                    // Every value is bound as text, and SQLite's column affinity turns numeric
                    // text back into numbers in NUMERIC and INTEGER columns.
                    statement.bindString(++itr, String.valueOf(set.getValue()));
                }
                // executeInsert gives -1 for a row ignored by OR IGNORE, so ttl counts only rows
                // actually added.
                ttl = statement.executeInsert() != -1 ? ttl + 1 : ttl;
                // Bindings are cleared so that no value from one row carries over to the next.
                statement.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
        // Observers are notified only after the transaction has ended.
        getContext().getContentResolver().notifyChange(uri, null);
        if (URIMATCHER.match(uri) == POD_EPISODE) {
            getContext().getContentResolver().notifyChange(DB.Episode.CONTENT_URI_W_TAGS, null);
        } else if (URIMATCHER.match(uri) == POD_CHANNEL) {
            new Backup(getContext()).createFileForBackupManagerAndNotify();
        }

        return ttl;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String ttbl;
        Uri u = null;
        long lid = -1;
        // The caller's values are copied before being handed to the database, and a null argument
        // becomes an empty set.
        ContentValues wv = values != null ? new ContentValues(values) : new ContentValues();
        SQLiteDatabase db = DBHelper.getInstance(getContext()).getWritableDatabase();
        switch (URIMATCHER.match(uri)) {
            case POD_CHANNEL:
                ttbl = DBHelper.CHANNEL_TABLE_NAME;
                u = DB.Channel.CONTENT_ID_URI_BASE;
                // Returns -1 on failure, which skips the id URI and notification below. The backup
                // step on the next line still runs.
                lid = db.insert(ttbl, null, wv);
                new Backup(getContext()).createFileForBackupManagerAndNotify();
                break;
            case POD_TAG:
                ttbl = DBHelper.TAG_TABLE_NAME;
                u = DB.Tag.CONTENT_ID_URI_BASE;
                // CONFLICT_IGNORE lets a duplicate (tg_name, tg_feed) pair, matched
                // case-insensitively by tag_idx, be skipped without an exception.
                lid = db.insertWithOnConflict(ttbl, null, wv, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (lid >= 0) {
            // A new row id of 42 produces the base id URI with "/42" appended, and that URI is the
            // one notified.
            u = ContentUris.withAppendedId(u, lid);
            getContext().getContentResolver().notifyChange(u, null);
            return u;
        }

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DBHelper.getInstance(getContext()).getWritableDatabase();
        String ttbl;
        int type, retval = -1;
        switch (type = URIMATCHER.match(uri)) {
            case POD_CHANNEL:
                ttbl = DBHelper.CHANNEL_TABLE_NAME;
                break;
            case POD_EPISODE:
                ttbl = DBHelper.EPISODE_TABLE_NAME;
                break;
            case POD_TAG:
                ttbl = DBHelper.TAG_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A null selection deletes every row of the table. The return value is the number of rows
        // removed.
        retval = db.delete(ttbl, selection, selectionArgs);

        if (type == POD_EPISODE) {
            getContext().getContentResolver().notifyChange(DB.Episode.CONTENT_URI_W_TAGS, null);
        } else if (type == POD_CHANNEL) {
            getContext().getContentResolver().notifyChange(DB.Episode.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(DB.Episode.CONTENT_URI_W_TAGS, null);
            getContext().getContentResolver().notifyChange(DB.Channel.CONTENT_URI_W_TAGS, null);
            new Backup(getContext()).createFileForBackupManagerAndNotify();
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return retval;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DBHelper.getInstance(getContext()).getWritableDatabase();
        String tbl;
        int ret;
        switch (URIMATCHER.match(uri)) {
            case POD_CHANNEL:
                tbl = DBHelper.CHANNEL_TABLE_NAME;
                break;
            case POD_EPISODE:
                tbl = DBHelper.EPISODE_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A single update runs in its own transaction, and endTransaction commits only if
        // setTransactionSuccessful was reached.
        db.beginTransaction();
        try {
            ret = db.update(tbl, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        getContext().getContentResolver().notifyChange(uri, null);

        // The matching "_w_tags" view is notified too, since its rows are built from the table
        // just updated.
        if (URIMATCHER.match(uri) == POD_CHANNEL) {
            getContext().getContentResolver().notifyChange(DB.Channel.CONTENT_URI_W_TAGS, null);
        } else if (URIMATCHER.match(uri) == POD_EPISODE) {
            getContext().getContentResolver().notifyChange(DB.Episode.CONTENT_URI_W_TAGS, null);
        }

        return ret;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        // Each code picks a FROM expression; projection, selection and sortOrder are applied by
        // SQLiteQueryBuilder on top of it.
        switch (URIMATCHER.match(uri)) {
            case POD_CHANNEL:
                sqb.setTables(DBHelper.CHANNEL_TABLE_NAME + JOIN_EPISODES_ON_CHANNELS);
                break;
            case POD_EPISODE:
                sqb.setTables(DBHelper.EPISODE_TABLE_NAME + JOIN_CHANNELS_ON_EPISODES);
                break;
            case POD_CHANNEL_W_TAGS:
                sqb.setTables(DBHelper.CHANNEL_TABLE_NAME + JOIN_EPISODES_ON_CHANNELS + JOIN_TAGS_ON_CHANNELS);
                break;
            case POD_EPISODE_W_TAGS:
                sqb.setTables(DBHelper.EPISODE_TABLE_NAME + JOIN_CHANNELS_ON_EPISODES + JOIN_TAGS_ON_EPISODES);
                break;
            case POD_TAG:
                // Tag rows gain the title of the channel they belong to.
                sqb.setTables(DBHelper.TAG_TABLE_NAME + JOIN_CHANNELS_ON_TAGS);
                break;
            case POD_CHAPTER:
                sqb.setTables(DBHelper.CHAPTER_TABLE_NAME);
                break;
            // The id comes from the URI, and any selection passed by the caller is replaced. No
            // channel join is added, so ch_ columns are not available on this path.
            case POD_SINGLE_EPISODE:
                sqb.setTables(DBHelper.EPISODE_TABLE_NAME);
                selection = "_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor c = sqb.query(DBHelper.getInstance(getContext()).getReadableDatabase(),
                projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the requested URI. This is why writes separately notify the view
        // URIs, which are distinct paths from the base tables.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * One helper per process, reached through getInstance, owns the database connection for every
     * provider method.
     */
    public static class DBHelper extends SQLiteOpenHelper {

        private static DBHelper instance;

        private static final String DB_NAME = "db.db";
        /**
         * Must be raised together with a new case in onUpgrade whenever the schema changes.
         * Version 8 is the state after the step for version 7.
         */
        private static final int DB_VERSION = 8;
        private static final String CHANNEL_TABLE_NAME = "channel";
        private static final String EPISODE_TABLE_NAME = "episode";
        private static final String TAG_TABLE_NAME = "tag";
        private static final String PUBTIME_INDEX = "pubtime_idx";
        private static final String CHAPTER_TABLE_NAME = "cp";

        /**
         * synchronized so that concurrent first calls create only one instance. Using the
         * application context lets the helper outlive any single component.
         */
        public static synchronized DBHelper getInstance(Context context) {
            if (instance == null) {
                instance = new DBHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
            }
            return instance;
        }


        private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            db.execSQL("PRAGMA foreign_keys=ON;");
            super.onConfigure(db);
        }

        /**
         * Builds the full current schema for a fresh database. It must end up identical to what
         * the onUpgrade steps produce from any older version.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            final StringBuilder B_CHANNEL = new StringBuilder();
            final StringBuilder B_EPISODE = new StringBuilder();
            final StringBuilder B_I_EPISODE_PUBTIME = new StringBuilder();
            final StringBuilder B_I_EPISODE_PARENT = new StringBuilder();
            final StringBuilder B_TAG = new StringBuilder();
            final StringBuilder B_I_TAG = new StringBuilder();
            final StringBuilder B_I_EPISODE_QUEUE = new StringBuilder();
            final StringBuilder B_I_EPISODE_ISVIDEO = new StringBuilder();
            final StringBuilder B_I_EPISODE_PLAYLIST = new StringBuilder();
            final StringBuilder B_I_EPISODE_SPLAYLIST = new StringBuilder();
            final StringBuilder B_EPISODE_CHAPTER = new StringBuilder();
            final StringBuilder B_I_EPISODE_CHAPTER_1 = new StringBuilder();
            final StringBuilder B_I_EPISODE_CHAPTER_2 = new StringBuilder();

            B_TAG.append("CREATE TABLE ").append(TAG_TABLE_NAME).append('(')
                    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL").append(',')
                    .append("tg_feed").append(" INTEGER NOT NULL REFERENCES ").append(CHANNEL_TABLE_NAME)
                    .append('(').append("_id").append(')').append(" ON DELETE CASCADE ").append(',')
                    .append("tg_name").append(" TEXT NOT NULL").append(')');

            // NOCASE makes "News" and "news" the same tag for one feed. This index is what
            // CONFLICT_IGNORE in insert collides on.
            B_I_TAG.append(" CREATE UNIQUE INDEX tag_idx ON ").append(TAG_TABLE_NAME)
                    .append('(').append("tg_name").append(" COLLATE NOCASE,").append("tg_feed").append(')');

            // Chapter rows point at an episode's ep_hash rather than its _id, and are deleted
            // along with that episode.
            B_EPISODE_CHAPTER.append("CREATE TABLE ").append(CHAPTER_TABLE_NAME).append('(')
                    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL").append(',')
                    .append("cp_ep").append(" TEXT NOT NULL REFERENCES ").append(EPISODE_TABLE_NAME)
                    .append('(').append("ep_hash").append(')').append(" ON DELETE CASCADE ").append(',')
                    .append("cp_st").append(" INTEGER NOT NULL").append(',')
                    .append("cp_tt").append(" TEXT").append(',')
                    .append("cp_lk").append(" TEXT").append(',')
                    .append("cp_im").append(" TEXT").append(')');

            B_I_EPISODE_CHAPTER_1.append("CREATE INDEX ").append("cp_idx_1").append(" ON ")
                    .append(CHAPTER_TABLE_NAME).append('(').append("cp_ep").append(')');

            // Allows at most one chapter per episode at a given cp_st value.
            B_I_EPISODE_CHAPTER_2.append(" CREATE UNIQUE INDEX ").append("cp_idx_2").append(" ON ")
                    .append(CHAPTER_TABLE_NAME).append('(').append("cp_ep").append(',')
                    .append("cp_st").append(')');

            B_CHANNEL.append("CREATE TABLE ").append(CHANNEL_TABLE_NAME)
                    .append('(')
                    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL").append(',')
                    .append("ch_feedlink").append(" TEXT UNIQUE NOT NULL").append(", ")
                    .append("ch_imageurl").append(" TEXT NULL").append(',')
                    .append("ch_description").append(" TEXT NULL").append(',')
                    .append("ch_title").append(" TEXT NULL COLLATE NOCASE").append(',')
                    .append("ch_stacktrace").append(" TEXT NULL").append(',')
                    .append("ch_lastcheck").append(" NUMERIC DEFAULT 0 NULL").append(',')
                    .append("ch_etag").append(" TEXT NULL").append(',')
                    .append("ch_autod").append(" BOOLEAN NULL").append(',')
                    .append("ch_notif").append(" BOOLEAN NULL").append(',')
                    .append("ch_disabled").append(" BOOLEAN NULL").append(',')
                    .append("ch_climit").append(" NUMERIC NULL").append(',')
                    .append("ch_weblink").append(" TEXT NULL")
                    .append(')');

            B_EPISODE.append("CREATE TABLE ").append(EPISODE_TABLE_NAME)
                    .append('(')
                    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL").append(',')
                    .append("ep_parent").append(" INTEGER NOT NULL REFERENCES ")
                    .append(CHANNEL_TABLE_NAME).append("(_id) ON DELETE CASCADE ").append(',')
                    .append("ep_title").append(" TEXT NULL COLLATE NOCASE").append(',')
                    .append("ep_description").append(" TEXT NULL").append(',')
                    .append("ep_pubtime").append(" NUMERIC NULL").append(',')
                    .append("ep_url").append(" TEXT NOT NULL").append(',')
                    .append("ep_type").append(" TEXT NULL").append(',')
                    .append("ep_size").append(" NUMERIC NULL").append(',')
                    .append("ep_position").append(" NUMERIC NULL").append(',')
                    .append("ep_listened").append(" NUMERIC NULL").append(',')
                    .append("ep_queue").append(" NUMERIC NULL").append(',')
                    .append("ep_hash").append(" TEXT UNIQUE NULL").append(',')
                    .append("ep_error").append(" TEXT NULL").append(',')
                    .append("ep_isvideo").append(" NUMERIC NULL").append(',')
                    .append("ep_history").append(" NUMERIC NULL").append(',')
                    .append("ep_payment").append(" TEXT NULL").append(',')
                    .append("ep_playlist").append(" NUMERIC NULL").append(',')
                    .append("ep_splaylist").append(" NUMERIC NULL").append(',')
                    .append("ep_mask").append(" INTEGER NULL").append(',')
                    .append("ep_dur").append(" NUMERIC NULL")
                    .append(')');

            B_I_EPISODE_PUBTIME.append("CREATE INDEX ").append(PUBTIME_INDEX).append(" ON ")
                    .append(EPISODE_TABLE_NAME).append('(').append("ep_pubtime").append(')');

            B_I_EPISODE_PARENT.append(" CREATE INDEX parent_idx ON ").append(EPISODE_TABLE_NAME)
                    .append('(').append("ep_parent").append(')');

            B_I_EPISODE_QUEUE.append(" CREATE INDEX queue_idx ON ").append(EPISODE_TABLE_NAME)
                    .append('(').append("ep_queue").append(')');

            B_I_EPISODE_ISVIDEO.append(" CREATE INDEX isvideo_idx ON ").append(EPISODE_TABLE_NAME)
                    .append('(').append("ep_isvideo").append(')');

            B_I_EPISODE_PLAYLIST.append(" CREATE INDEX playlist_idx ON ").append(EPISODE_TABLE_NAME)
                    .append('(').append("ep_playlist").append(')');

            B_I_EPISODE_SPLAYLIST.append(" CREATE INDEX  splaylist_idx ON ").append(EPISODE_TABLE_NAME)
                    .append('(').append("ep_splaylist").append(')');

            // The statements run in one transaction, so if any of them fails, none of the tables
            // or indexes are committed.
            db.beginTransaction();
            try {
                db.execSQL(B_CHANNEL.toString());
                db.execSQL(B_EPISODE.toString());
                db.execSQL(B_I_EPISODE_PUBTIME.toString());
                db.execSQL(B_I_EPISODE_PARENT.toString());
                db.execSQL(B_TAG.toString());
                db.execSQL(B_I_TAG.toString());
                db.execSQL(B_I_EPISODE_QUEUE.toString());
                db.execSQL(B_I_EPISODE_ISVIDEO.toString());
                db.execSQL(B_I_EPISODE_PLAYLIST.toString());
                db.execSQL(B_I_EPISODE_SPLAYLIST.toString());
                db.execSQL(B_EPISODE_CHAPTER.toString());
                db.execSQL(B_I_EPISODE_CHAPTER_1.toString());
                db.execSQL(B_I_EPISODE_CHAPTER_2.toString());
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // each step falls through so older databases receive every later migration
            switch (oldVersion) {
                // Cases fall through. For example, oldVersion 5 clears ep_playlist, then creates
                // the chapter table and its indexes, then adds ep_dur.
                case 1:
                    db.execSQL("ALTER TABLE " + EPISODE_TABLE_NAME + " ADD ep_payment TEXT NULL");
                case 2:
                    db.execSQL("ALTER TABLE " + EPISODE_TABLE_NAME + " ADD ep_playlist NUMERIC NULL");
                    db.execSQL("CREATE INDEX playlist_idx ON " + EPISODE_TABLE_NAME + " (ep_playlist)");
                case 3:
                    db.execSQL("ALTER TABLE " + EPISODE_TABLE_NAME + " ADD ep_mask INTEGER NULL");
                case 4:
                    db.execSQL("ALTER TABLE " + EPISODE_TABLE_NAME + " ADD ep_splaylist NUMERIC NULL");
                    db.execSQL("CREATE INDEX splaylist_idx ON " + EPISODE_TABLE_NAME + " (ep_splaylist)");
                case 5:
                    // Every existing ep_playlist value is reset to NULL.
                    db.execSQL(String.format("UPDATE %s SET %s = NULL WHERE %s IS NOT NULL", EPISODE_TABLE_NAME, "ep_playlist", "ep_playlist"));
                case 6:
                    // Repeats the chapter DDL from onCreate; the two copies must be kept
                    // identical.
                    final StringBuilder B_EPISODE_CHAPTER = new StringBuilder();
                    final StringBuilder B_I_EPISODE_CHAPTER_1 = new StringBuilder();
                    final StringBuilder B_I_EPISODE_CHAPTER_2 = new StringBuilder();

                    B_EPISODE_CHAPTER.append("CREATE TABLE ").append(CHAPTER_TABLE_NAME).append('(')
                            .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL").append(',')
                            .append("cp_ep").append(" TEXT NOT NULL REFERENCES ").append(EPISODE_TABLE_NAME)
                            .append('(').append("ep_hash").append(')').append(" ON DELETE CASCADE ").append(',')
                            .append("cp_st").append(" INTEGER NOT NULL").append(',')
                            .append("cp_tt").append(" TEXT").append(',')
                            .append("cp_lk").append(" TEXT").append(',')
                            .append("cp_im").append(" TEXT").append(')');

                    B_I_EPISODE_CHAPTER_1.append("CREATE INDEX ").append("cp_idx_1").append(" ON ")
                            .append(CHAPTER_TABLE_NAME).append('(').append("cp_ep").append(')');

                    B_I_EPISODE_CHAPTER_2.append(" CREATE UNIQUE INDEX ").append("cp_idx_2").append(" ON ")
                            .append(CHAPTER_TABLE_NAME).append('(').append("cp_ep").append(',')
                            .append("cp_st").append(')');

                    db.execSQL(B_EPISODE_CHAPTER.toString());
                    db.execSQL(B_I_EPISODE_CHAPTER_1.toString());
                    db.execSQL(B_I_EPISODE_CHAPTER_2.toString());
                case 7:
                    // This last step brings a version 7 database to DB_VERSION 8.
                    db.execSQL("ALTER TABLE " + EPISODE_TABLE_NAME + " ADD ep_dur NUMERIC NULL");
            }
        }
    }
}
