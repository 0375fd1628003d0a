/*
 * Queues report sessions as rows of one SQLite table, each holding session metadata plus two JSON
 * array strings, one of logs and one of crashes. open() must run before any other instance method,
 * because it alone assigns the database that they all use; close() releases it through the helper.
 * appendLog and appendCrash read the array text for one row, parse it, add one element and write
 * the whole array back. The static cursor helpers turn SQLiteBlobTooBigException into false or
 * zero, so callers treat a row too large to read as absent.
 */
package analytics.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.sdk.util.Logger;

public class ReportsQueueDb {
	/**
	 * Only open() reads this; when it is null, open() returns null and no database is created.
	 */
	private Context context = null;

    /**
     * Stays null until open() succeeds, so query, insert, update and delete calls before that fail
     * on a null reference.
     */
    private SQLiteDatabase database;
    private ReportsDbHelper dbHelper;

    public ReportsQueueDb(Context context)
    {
    	this.context = context;
    }
    
    public void close() {
		// Closing the helper also closes the database it handed out; nothing happens when open()
		// never created the helper.
		if(dbHelper != null)
			dbHelper.close();
	 }
    
    /**
     * Returns true only when the row exists and the update changed it; a missing row, an
     * unreadable row, unparseable stored JSON or a failed write all give false. For example,
     * stored "[{"a":1}]" plus {"b":2} is written back as "[{"a":1},{"b":2}]".
     */
    public boolean appendLog(long reportID, JSONObject log)
    {
    	Cursor cursor = database.query("reports12_queue",
    			new String[]
    	    	                 {"logs_array",
    			                  "_id" },
    			"_id" +"=" + reportID,
    			null,
    			null, null, null, null);

        boolean ret = false;
        if (cursor != null)
        {
        	// Both helpers swallow the too-big error, so an oversized row reads here as no row.
        	if(getCount(cursor)>0 && moveToFirst(cursor))
        	{
        		String logs = cursor.getString(cursor.getColumnIndex("logs_array"));
        		// A null value is treated as an empty array, so the first entry starts a new
        		// one-element list.
        		if(logs == null)
            		logs = "[]";

        		try
        		{
    				JSONArray arr = new JSONArray(logs);
    				arr.put(log);
    				ContentValues values = new ContentValues();
                	values.put("logs_array", arr.toString());
                	// The full array is rewritten each time, so the stored text grows with every
                	// entry until reading the row may hit the blob-too-big error.
                	int rowsTocomplete = database.update("reports12_queue", values,
                			"_id" + "=" + reportID,
                			null);

                	if(rowsTocomplete > 0)
                		ret = true;

        		}
        		catch (android.database.sqlite.SQLiteBlobTooBigException ex) {
					Logger.logError("MobfoxSDK", "SQL blob too big error (update)");
				}
        		catch (JSONException ex) {}
        		catch(Exception ex) {}
        	}
        	if(cursor != null)
        		cursor.close();
        }
        return ret;
    }
    /**
     * Works like appendLog but on the crashes column; the query before the try is not covered by
     * its catch clauses.
     */
    public boolean appendCrash(long reportID, JSONObject crash) throws Exception
    {
    	Cursor cursor = database.query("reports12_queue",
    			new String[]
    	    	                 {"crashes_array",
    			                  "_id" },
    			"_id" +"=" + reportID,
    			null,
    			null, null, null, null);

        boolean ret = false;
        if (cursor != null)
        {
        	if(getCount(cursor)>0 && moveToFirst(cursor))
        	{
        		String logs = cursor.getString(cursor.getColumnIndex("crashes_array"));
        		if(logs == null)
            		logs = "[]";

        		try
        		{
    				JSONArray arr = new JSONArray(logs);
    				arr.put(crash);
    				ContentValues values = new ContentValues();
                	values.put("crashes_array", arr.toString());
                	int rowsTocomplete = database.update("reports12_queue", values,
                			"_id" + "=" + reportID,
                			null);

                	if(rowsTocomplete > 0)
                		ret = true;

        		}
        		catch (android.database.sqlite.SQLiteBlobTooBigException ex) {
					Logger.logError("MobfoxSDK", "SQL blob too big error (update)");
				}
        		catch (JSONException ex) {}
        		catch(Exception ex) {}
        	}
        	if(cursor != null)
        		cursor.close();
        }
        return ret;
    }

    /**
     * Returns null without a context; otherwise getWritableDatabase creates the table through
     * onCreate on first use, and an SQLException becomes a plain Exception with a fixed message.
     */
    public ReportsQueueDb open() throws Exception {
    	if(this.context == null)
    		return null;

    	try
    	{
	        dbHelper = new ReportsDbHelper(context);
	        database = dbHelper.getWritableDatabase();
    	}
    	catch(SQLException ex)
    	{
    		if(ex.getMessage()!=null)
				Logger.logTrace("ReportsQueueDB.Open",ex.getMessage());
    		throw new Exception("Unable to open reports DB");
    	}
        return this;
    }
    
    public long insertReport(ReportSession session) {
        // prepare() runs before any session field is read.
        session.prepare();
    	ContentValues values = new ContentValues();

    	values.put("report_session_GUID", session.guid);
    	values.put("report_session_START_TIME", session.startTime);
    	values.put("report_session_UTC", session.utc);
    	values.put("report_session_APP_ID", session.appId);
    	values.put("report_session_APP_NAME", session.appName);
    	values.put("report_session_APP_VER", session.appVer);
    	values.put("report_session_SDK_VER", session.sdkVer);
    	values.put("report_session_UA", session.userAgent);
    	values.put("report_session_PLATFORM", session.platform);
    	values.put("logs_array", session.logsArray);
    	values.put("crashes_array", session.crashesArray);

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for example
        // when a not-null column gets null.
        return database.insert("reports12_queue", null, values);
    }

    public boolean deleteReport(long reportID) {
    	int rowsTocomplete = database.delete("reports12_queue",
    			"_id" + "=" + reportID,
    			null);

    	// True only when a row with this id existed and was removed.
    	return (rowsTocomplete > 0);
    }

    /**
     * Returns a cursor over every queued row, or null if the query throws; the caller owns the
     * cursor and must close it.
     */
    public Cursor queryAll(){
    	Cursor cursor = null;
    	try {
	    	String[] columns = new String[] {
	    			"report_session_GUID",
	    			"report_session_START_TIME",
	    			"report_session_UTC",
	    			"report_session_APP_ID",
	    			"report_session_APP_NAME",
	    			"report_session_APP_VER",
	    			"report_session_SDK_VER",
	    			"report_session_UA",
	    			"report_session_PLATFORM",
	    			"logs_array",
	    			"crashes_array",
	    			"_id"};

	    	cursor = database.query("reports12_queue",
	    			columns, null, null, null, null, null, null);


    	}
    	catch(Exception ex) {
    		ex.getMessage();
    	}
        return cursor;
    }
    
    /**
     * Database file version 1; a higher version passed here would trigger onUpgrade.
     */
    private static class ReportsDbHelper extends SQLiteOpenHelper {
		
        ReportsDbHelper(Context context) {
            super(context, "reports12_db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            String DB_CREATE = 	"create table " + "reports12_queue" + " ("+
            						"_id"+
            							" integer primary key autoincrement, "+
            						"report_session_GUID"+" text not null," +
            						"report_session_START_TIME"+" text not null," +
            						"report_session_UTC"+" long," +
            						"report_session_APP_ID"+" text not null," +
            						"report_session_APP_NAME"+" text not null," +
            						"report_session_APP_VER"+" text not null," +
            						"report_session_SDK_VER"+" text not null," +
            						"report_session_UA"+" text not null," +
            						"report_session_PLATFORM"+" text not null," +
            						"logs_array"+" text not null," +
            						"crashes_array"+" text not null" +
            						");" ;

            db.execSQL(DB_CREATE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Upgrading drops every queued report and recreates an empty table.
            db.execSQL("DROP TABLE IF EXISTS " + "reports12_queue");
            onCreate(db);
        }
	}

    /**
     * Returns false instead of throwing when the first row is too big for the cursor window.
     */
    public static boolean moveToFirst(Cursor cursor)
    {
    	try {
    		 return cursor.moveToFirst();
    	}
    	catch(SQLiteBlobTooBigException e) {
    		Logger.logError("MobfoxSDK", "SQL blob too big error (move to first)");
    		return false;
    	}
    }
    /**
     * Returns false on an oversized row, which ends an iteration loop early.
     */
    public static boolean moveToNext(Cursor cursor)
    {
    	try {
    		 return cursor.moveToNext();
    	}
    	catch(SQLiteBlobTooBigException e) {
    		Logger.logError("MobfoxSDK", "SQL blob too big error (move to next)");
    		return false;
    	}
    }
    /**
     * Returns 0 on an oversized result so callers see an empty cursor.
     */
    public static int getCount(Cursor cursor)
    {
    	try {
    		 return cursor.getCount();
    	}
    	catch(SQLiteBlobTooBigException e) {
    		Logger.logError("MobfoxSDK", "SQL blob too big error (get count)");
    		return 0;
    	}

    }


}
