/*
 * Records analytics events and crash data, one session per manager, into a local report queue
 * database, and uploads the crash lists of older sessions to a remote endpoint. getInstance builds
 * the single manager, which schedules the first upload pass 4 s later. addEvent and reportCrash do
 * nothing until startSession has created the session GUID and inserted the session row, whose id
 * they later append to. Events and crashes are written on AsyncTask threads. Uploads run from a
 * Handler callback that reschedules itself while older sessions are queued, and a row is deleted
 * once the request callback reports success. applySettings only writes preferences, which
 * startSession reads only when it creates a session.
 */
package analytics.session;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import ads.sdk.util.Logger;
import ads.sdk.util.SdkPrefs;

import app.webview.bridge.AdStats;

import ads.sdk.core.util.network.HttpRequest;
import ads.sdk.core.util.network.ResponseCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

    /**
     * Single shared instance; getInstance creates it lazily and the constructor also assigns it.
     */
    private static AnalyticsManager instance = null;

    private Context appContext = null;

    /**
     * Database row id of the current session, -1 until startSession inserts it; EventSaveTask and
     * CrashSaveTask append to this row.
     */
    private long rowId = -1;

    /**
     * Non-null once startSession has created a session; addEvent and reportCrash return early
     * while it is null, and sendQueuedReports skips the row with this GUID so the live session is
     * not uploaded.
     */
    private String sessionGuid = null;
    private String sessionStartTime = null;
    /**
     * Whole hours from UTC, computed in startSession.
     */
    private long utcOffset = 0;
    private String appId = null;
    private String appName = null;
    private String appVersion = null;
    private String sdkVersion = null;
    private String userAgent = null;
    private String platform = null;

    /**
     * Maps an event group (the cmdLine passed to startSession) to its payload; EventSaveTask reads
     * it under a lock on this manager and attaches the value as "InvH".
     */
    private JSONObject extraData = null;

    /**
     * Snapshot of preferences taken when the session is created; null means every group passes
     * addEvent's filter.
     */
    private Set<String> enabledAnalytics = null;
    private boolean crashReportEnabled = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
     * the first getInstance call needs a thread with a Looper, and sendTask runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Zero means no send is pending; scheduleSend sets it to the current time and sendTask resets
     * it, so at most one pass is queued at a time.
     */
    private long lastScheduledTime = 0;

    private Runnable sendTask = new Runnable() {

        // Runs only if a pass is still pending; clearing the flag before sending lets
        // sendQueuedReports call scheduleSend again to queue the next pass.
        public void run() {
            if (lastScheduledTime != 0) {
                handler.removeCallbacks(sendTask);
                lastScheduledTime = 0;
                try {
                    sendQueuedReports();
                } catch (SQLiteBlobTooBigException ex) {
                    Logger.logError("AdSDK", "SQL blob too big error (Send Report To Server)");
                }
            }
        }
    };

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * Assigns instance itself and queues the first upload pass.
     */
    private AnalyticsManager() {
        instance = this;
        scheduleSend();
    }

    /**
     * Returns the stack frame three entries into the current thread's trace, padded as " at
     * <frame> ", in the form StackTraceElement.toString gives; EventSaveTask parses it back into
     * method, file and line.
     */
    public static String getCallSite() {
        return " at " + Thread.currentThread().getStackTrace()[3] + " ";
    }

    /**
     * Ignored while a pass is pending; otherwise removes any stale copy of sendTask and posts it
     * 4000 ms ahead.
     */
    private void scheduleSend() {
        if (lastScheduledTime == 0) {
            lastScheduledTime = System.currentTimeMillis();
            handler.removeCallbacks(sendTask);
            handler.postDelayed(sendTask, 4000);
        }
    }

    /**
     * The first call with a non-null context creates the session: it gathers app metadata, reads
     * the enabled groups and crash flag from preferences, and inserts the session row, keeping its
     * id in rowId. Later calls only record payload under cmdLine in extraData. A null context does
     * nothing.
     */
    public void startSession(Context appContextVal, String payload, String cmdLine) {

        if (appContextVal == null) {
            return;
        }
        appContext = appContextVal;

        Logger.logTrace("AdAnalytics", "dbg: ### start logging session ###");

        if (sessionGuid != null) {

            // The put is locked on this manager because EventSaveTask reads extraData from a
            // background thread.
            if (extraData == null) extraData = new JSONObject();
            try {
                synchronized (this) {
                    extraData.put(cmdLine, payload);
                }
            } catch (JSONException ex) { }
        }

        if (sessionGuid == null) {

            Date now = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");

            TimeZone timeZone = TimeZone.getDefault();
            // getOffset returns milliseconds including daylight saving; integer division truncates
            // toward zero, so +5:30 (19800000 ms) gives 5 and -3:30 gives -3.
            int offsetFromUtc = timeZone.getOffset(now.getTime()) / (3600 * 1000);

            String mAppId = appContextVal.getPackageName();

            String mAppVer = "";
            String mAppName = "";
            // If the package lookup throws, both version and name stay empty strings, since the
            // name lookup sits inside the same try.
            try {
                PackageInfo pInfo = appContextVal.getPackageManager().getPackageInfo(mAppId, 0);
                mAppVer = pInfo.versionName;

                ApplicationInfo appInfo = appContextVal.getApplicationInfo();
                if (appInfo != null) {
                    // A non-zero labelRes is resolved as a string resource; otherwise the
                    // non-localized label is used, then the application class name.
                    int stringId = appInfo.labelRes;
                    if (stringId == 0) {
                        if (appInfo.nonLocalizedLabel != null) {
                            mAppName = appInfo.nonLocalizedLabel.toString();
                        } else if (appInfo.name != null) {
                            mAppName = appInfo.name;
                        }
                    } else {
                        mAppName = appContextVal.getString(stringId);
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e) { }

            String mUserAgent = AdInitializer.getUserAgent(appContextVal);

            sessionGuid = UUID.randomUUID().toString();
            sessionStartTime = formatter.format(now);
            utcOffset = offsetFromUtc;
            appId = mAppId;
            appName = mAppName;
            appVersion = mAppVer;
            sdkVersion = "Core_4.1.6";
            userAgent = mUserAgent;
            platform = "Android";

            // Replaces any earlier map, so the first payload is the only entry at this point.
            extraData = new JSONObject();
            try {
                extraData.put(cmdLine, payload);
            } catch (JSONException ex) { }

            // These settings are read only here; later applySettings calls change preferences but
            // not these fields.
            enabledAnalytics = SdkPrefs.getInstance(appContext).getReportEventGroups(appContext);
            crashReportEnabled = SdkPrefs.getInstance(appContext).isReportCrashEvents(appContext);

            AdStats.start();

            ReportsQueueDb queue = new ReportsQueueDb(appContext);
            // The row is built from the fields just assigned, so this must come after them.
            ReportSession session = buildSession(appContext);
            session.prepare();

            try {
                queue.open();
                // If open or insert throws, rowId keeps its previous value, which is -1 on the
                // first session.
                rowId = queue.insertReport(session);
                queue.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AdStats.stop();
        }
    }

    /**
     * Deletes one queued session row; called from the upload success callback.
     */
    private void removeRecord(long recordId) {
        AdStats.start();

        ReportsQueueDb queue = new ReportsQueueDb(appContext);
        try {
            queue.open();
            queue.deleteReport(recordId);
            queue.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AdStats.stop();
    }

    /**
     * Merges server settings into preferences and does nothing before startSession has stored a
     * context. Example: {"analytics":{"clicks":"yes","views":"no"},"DMP":"no"} adds "clicks",
     * removes "views", leaves crash reporting unchanged and disables DMP events. Invalid JSON is
     * printed and ignored.
     */
    public void applySettings(String jsonStr) {

        if (appContext == null) {
            return;
        }

        try {
            boolean saveEventGroups = false;

            JSONObject appSettings = new JSONObject(jsonStr);

            if (appSettings.has("analytics")) {
                JSONObject eventSettings = appSettings.getJSONObject("analytics");
                if (eventSettings != null) {
                    Logger.logTrace("AdAnalytics", "dbg: ### analytics: " + eventSettings.toString());

                    Set<String> eventGroups = SdkPrefs.getInstance(appContext).getReportEventGroups(appContext);
                    Iterator<String> keys = eventSettings.keys();
                    while (keys.hasNext()) {
                        String group = keys.next();
                        try {
                            String value = eventSettings.getString(group);
                            if (value != null) {
                                // Any string other than YES, in any case, disables the group;
                                // groups not named in the settings are left as they are.
                                if (value.equalsIgnoreCase("YES")) {
                                    if (!eventGroups.contains(group)) {
                                        eventGroups.add(group);
                                        saveEventGroups = true;
                                    }
                                } else {
                                    if (eventGroups.contains(group)) {
                                        eventGroups.remove(group);
                                        saveEventGroups = true;
                                    }
                                }
                            }
                        } catch (JSONException ex) {  }
                    }
                    // Preferences are written only if a group was actually added or removed.
                    if (saveEventGroups) {
                        SdkPrefs.getInstance(appContext).setReportEventGroups(appContext, eventGroups);
                    }
                }
            }

            if (appSettings.has("crashReport")) {
                String strVal = appSettings.getString("crashReport");
                if (strVal != null) {
                    Logger.logTrace("AdAnalytics", "dbg: ### crashReport: " + strVal);

                    boolean crashReportFlag = strVal.equalsIgnoreCase("YES");
                    SdkPrefs.getInstance(appContext).setReportCrashEvents(appContext, crashReportFlag);
                }
            }

            // DMP events stay enabled unless the value is NO in any case; this is written on every
            // call, so a settings object without DMP re-enables them.
            boolean isDmpDisabled = false;
            if (appSettings.has("DMP")) {
                String strVal = appSettings.getString("DMP");
                if (strVal != null) {
                    Logger.logTrace("AdAnalytics", "dbg: ### DMP: " + strVal);
                    isDmpDisabled = strVal.equalsIgnoreCase("NO");
                }
            }
            SdkPrefs.getInstance(appContext).setDmpEventsEnabled(appContext, !isDmpDisabled);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues one event for background storage in the current session row. The group filter applies
     * only when enabledAnalytics is non-null. The timestamp is taken here, on the caller's thread,
     * not when the task runs.
     */
    public void addEvent(String payload, String cmdLine, String callSite) {

        if (sessionGuid == null) {
            Logger.logTrace("AdAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
            return;
        }
        if (appContext == null) {
            return;
        }

        if (enabledAnalytics != null) {
            if (!enabledAnalytics.contains(cmdLine)) {
                Logger.logTrace("AdAnalytics", "dbg: ### analytics '" + cmdLine + "' is OFF ###");
                return;
            }
        }

        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
        String eventTime = formatter.format(now);

        EventSaveTask task = new EventSaveTask();
        task.eventName = payload;
        task.group = cmdLine;
        task.stackTrace = callSite;
        task.eventTime = eventTime;
        // On API 11 and above the thread pool executor is chosen explicitly, so several saves may
        // run concurrently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
        } else {
            task.execute(payload);
        }
    }

    /**
     * Stores a crash record in the current session row when a session exists and crash reporting
     * was enabled at session start. errorData must hold "cause", "error_message" and "stack", or
     * CrashSaveTask stores nothing.
     */
    public void reportCrash(JSONObject errorData) {

        if (sessionGuid == null) {
            Logger.logTrace("AdAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
            return;
        }
        if (appContext == null) {
            return;
        }
        if (!crashReportEnabled) {
            Logger.logTrace("AdAnalytics", "dbg: ### analytics 'report crash' is OFF ###");
            return;
        }

        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
        String sessionTime = formatter.format(now);

        CrashSaveTask task = new CrashSaveTask();
        task.crashData = errorData;
        task.sessionTime = sessionTime;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, errorData);
        } else {
            task.execute(errorData);
        }
    }

    /**
     * Copies the cached session fields into a new ReportSession; the context argument is not read.
     */
    private ReportSession buildSession(Context context) {
        ReportSession session = new ReportSession();
        session.guid = sessionGuid;
        session.startTime = sessionStartTime;
        session.utcOffset = utcOffset;
        session.appId = appId;
        session.appName = appName;
        session.appVersion = appVersion;
        session.sdkVersion = sdkVersion;
        session.userAgent = userAgent;
        session.platform = platform;
        return session;
    }

    /**
     * Handles at most one queued session per pass: the first row whose GUID differs from the live
     * session is either deleted, when its crash list is exactly "[]", or sent as {"error":{...}}
     * with the crash list as a string field. The row is deleted only from the success callback, so
     * a failed upload leaves it for a later pass.
     */
    private void sendQueuedReports() {
        Logger.logTrace("AdAnalytics", "dbg: ### send queued data to server... ###");

        AdStats.start();

        Cursor c;
        JSONObject reportData = null;

        ReportsQueueDb queue = new ReportsQueueDb(appContext);
        try {
            queue.open();
            c = queue.queryAll();
        } catch (Exception ex) {
            ex.printStackTrace();
            c = null;
        }

        long recordId = -1;
        if (c != null) {
            if ((ReportsQueueDb.getCount(c) > 0) && ReportsQueueDb.moveToFirst(c)) {
                // stops at the first queued session that is not the current one
                boolean sessionFound = false;
                do {
                    ReportSession session = readSession(c);
                    if (session != null) {
                        // With no live session every row qualifies.
                        if ((sessionGuid == null) || !session.guid.equalsIgnoreCase(sessionGuid)) {
                            sessionFound = true;

                            if (session.crashesArray.equalsIgnoreCase("[]")) {
                                Logger.logTrace("AdAnalytics", "dbg: ###");
                                Logger.logTrace("AdAnalytics", "dbg: ### Report queue was empty, so not sent to server... ###");
                                Logger.logTrace("AdAnalytics", "dbg: ###");
                                queue.deleteReport(session.id);
                            }
                            else {
                                recordId = session.id;
                                reportData = new JSONObject();
                                JSONObject errorData = new JSONObject();
                                try {
                                    errorData.put("AppVer", session.appVersion);
                                    errorData.put("UA", session.userAgent);
                                    errorData.put("UTC", session.utcOffset);
                                    errorData.put("SdkVersion", session.sdkVersion);
                                    errorData.put("AppID", session.appId);
                                    errorData.put("AppName", session.appName);
                                    errorData.put("GUID", session.guid);
                                    errorData.put("Platform", session.platform);
                                    errorData.put("Crash", session.crashesArray);
                                    reportData.put("error", errorData);
                                    Logger.logTrace("AdAnalytics", "dbg: ###");
                                    Logger.logTrace("AdAnalytics", "dbg: ### Send: " + reportData.toString());
                                    // Inside a do-while, continue jumps to the loop condition;
                                    // sessionFound is now true, so the loop ends and the cursor is
                                    // closed below.
                                    continue;
                                } catch (JSONException ex) {
                                    // On failure the cursor is closed here and then nulled so it
                                    // is not closed twice; sessionFound being true stops the loop
                                    // before moveToNext sees the null cursor.
                                    c.close();
                                } catch (Exception ex1) {
                                    c.close();
                                }
                                c = null;
                            }
                        }
                    }
                }
                while (!sessionFound && ReportsQueueDb.moveToNext(c));

                // Another pass is queued 4 s later whenever an old session was handled, so passes
                // continue until only the live session, or nothing, remains.
                if (sessionFound) {
                    scheduleSend();
                }
            }

            if (c != null) {
                c.close();
            }
        }
        // The database is closed before the network call, which reports back through callbacks.
        queue.close();

        AdStats.stop();

        if (reportData != null) {

            HttpRequest request = new HttpRequest("https://logs.example/api/logs/errors/native");
            // The header value is the character count of the JSON text.
            request.addHeader("Content-Length", String.valueOf(reportData.toString().length()));
            request.addHeader("Content-Type", "application/json");
            request.setBody(reportData);
            // Captured for the callback; reportData is only built after recordId is set, so a sent
            // request always carries the row it came from.
            final long recordIdFinal = recordId;
            request.send(new ResponseCallback() {

                @Override
                public void onSuccess(int statusCode, Object content, Map<String, List<String>> headers) {
                    Logger.logTrace("AdAnalytics", "dbg: ### Log sent to server... " + statusCode);
                    Logger.logTrace("AdAnalytics", "dbg: ###");

                    // The row is deleted whatever statusCode is passed.
                    removeRecord(recordIdFinal);
                }

                @Override
                public void onError(Exception e) {
                    Logger.logTrace("AdAnalytics", "dbg: ### Error sending log to server: " + e.getMessage());
                    Logger.logTrace("AdAnalytics", "dbg: ###");
                }
            });
        }
    }

    /**
     * Maps the current cursor row to a ReportSession by column name; returns null if a field is
     * too large to read, and the caller then moves to the next row.
     */
    private ReportSession readSession(Cursor cursor) {
        try {
            ReportSession session = new ReportSession();
            session.guid = cursor.getString(cursor.getColumnIndex("report_session_GUID"));
            session.startTime = cursor.getString(cursor.getColumnIndex("report_session_START_TIME"));
            session.utcOffset = cursor.getLong(cursor.getColumnIndex("report_session_UTC"));
            session.appId = cursor.getString(cursor.getColumnIndex("report_session_APP_ID"));
            session.appName = cursor.getString(cursor.getColumnIndex("report_session_APP_NAME"));
            session.appVersion = cursor.getString(cursor.getColumnIndex("report_session_APP_VER"));
            session.sdkVersion = cursor.getString(cursor.getColumnIndex("report_session_SDK_VER"));
            session.userAgent = cursor.getString(cursor.getColumnIndex("report_session_UA"));
            session.platform = cursor.getString(cursor.getColumnIndex("report_session_PLATFORM"));
            session.logsArray = cursor.getString(cursor.getColumnIndex("logs_array"));
            session.crashesArray = cursor.getString(cursor.getColumnIndex("crashes_array"));
            session.id = cursor.getLong(cursor.getColumnIndex("_id"));
            session.prepare();
            return session;
        }
        catch (SQLiteBlobTooBigException ex) {
            Logger.logError("AdSDK", "SQL blob too big error (get rec from cursor)");
            return null;
        }
    }

    /**
     * Background writer for one event; addEvent sets the fields before execute, and the varargs
     * parameter is not read.
     */
    private class EventSaveTask extends AsyncTask<String, String, JSONObject> {

        public String eventName;
        public String group;
        public String stackTrace;
        public String eventTime;

        @Override
        protected JSONObject doInBackground(String... params) {
            String funcName = null;
            String fileName = null;
            String lineNum = null;
            // Example: " at com.a.B.run(B.java:42) " gives Module "com.a.B.run", File "B.java",
            // Line "42". Text without a colon, such as "Native Method", goes to Line with File
            // null, and text without parentheses leaves all three null.
            int idxStart = stackTrace.indexOf("(");
            int idxEnd = stackTrace.indexOf(")");
            if ((idxStart != -1) && (idxEnd != -1) && (idxEnd > idxStart)) {
                if (stackTrace.startsWith(" at ")) {
                    funcName = stackTrace.substring(4, idxStart);
                } else {
                    funcName = stackTrace.substring(0, idxStart);
                }
                String name = stackTrace.substring(idxStart + 1, idxEnd);
                idxStart = name.indexOf(":");
                if (idxStart != -1) {
                    fileName = name.substring(0, idxStart);
                    lineNum = name.substring(idxStart + 1);
                } else {
                    lineNum = name;
                }
            }
            try {
                JSONObject eventData = new JSONObject();
                eventData.put("Time", eventTime);
                eventData.put("File", fileName);
                eventData.put("Module", funcName);
                eventData.put("Line", lineNum);
                eventData.put("Event", eventName);
                eventData.put("group", group);

                if (extraData != null) {
                    try {
                        String extra;
                        synchronized (AnalyticsManager.this) {
                            // getString throws when the group has no entry, which is caught and
                            // leaves out InvH.
                            extra = extraData.getString(group);
                        }
                        if (extra != null) {
                            eventData.put("InvH", extra);
                        }
                    }
                    catch (JSONException ex) {  }
                }

                Logger.logTrace("AdAnalytics", "dbg: ### addEvent: " + eventData.toString());

                AdStats.start();

                ReportsQueueDb queue = new ReportsQueueDb(appContext);
                try {
                    queue.open();
                    try {
                        // Uses rowId as it stands when the task runs; the close in finally runs
                        // even if the append throws.
                        queue.appendLog(rowId, eventData);
                    } finally {
                        queue.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                AdStats.stop();
                return eventData;
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
        }
    }

    /**
     * Background writer for one crash; reportCrash sets crashData and sessionTime, and the varargs
     * parameter is not read.
     */
    private class CrashSaveTask extends AsyncTask<JSONObject, String, JSONObject> {

        public JSONObject crashData;
        public String sessionTime;

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            try {
                String cause;
                JSONArray stack;
                cause = crashData.getString("cause");
                // The value is unused; the call only makes a missing "error_message" abort the
                // save through JSONException.
                crashData.getString("error_message");
                stack = crashData.getJSONArray("stack");
                JSONObject eventData = new JSONObject();
                eventData.put("Time", sessionTime);
                eventData.put("Reason", cause);
                // The stack is stored as the JSON text of the array.
                eventData.put("Stack", stack.toString());

                AdStats.start();

                ReportsQueueDb queue = new ReportsQueueDb(appContext);
                try {
                    queue.open();
                    try {
                        queue.appendCrash(rowId, eventData);
                    } finally {
                        queue.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                AdStats.stop();
                return eventData;
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(JSONObject result) {
        }
    }
}
