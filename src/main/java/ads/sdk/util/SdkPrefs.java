/*
 * Keeps the device's advertising ID and its limit-tracking flag in static fields that mirror
 * default shared preferences, along with a few reporting switches. Building the single instance
 * loads the stored pair and starts a background lookup through Google Play services by reflection.
 * That lookup's result is saved and, when a callback was given, passed back on the UI thread.
 * getAdvertisingId either starts such a lookup or answers at once from the cached pair. The
 * event-group, crash and DMP switches are read and written directly in preferences with no
 * caching.
 */
package ads.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import app.webview.bridge.AdStats;

public class SdkPrefs {

    /**
     * These are preference keys, so renaming one leaves values saved under the old name unread.
     */
    private static String deviceIdKey = "AndroidDeviceId";
    private static String doNotTrackKey = "DoNotTrackInSP";
    private static String lastUpdatedKey = "LastUpdated";
    private static String reportEventGroupsKey = "prefReportEventGroups1";
    private static String reportCrashEventsKey = "prefReportCrashEvents";
    private static String dmpEventsKey = "prefReportDMPEvents1";

    /**
     * These fields are shared by every caller and overwritten by each finished lookup. doNotTrack
     * starts true, so tracking stays off until a stored value or a lookup says otherwise.
     */
    private static String deviceId;
    private static Boolean doNotTrack = true;

    private static SdkPrefs instance;

    private SdkPrefs(final Context ctx ) {

        ctx.getPackageName();

        loadAdvertisingId(ctx);
    }

    public static SdkPrefs getInstance(final Context ctx) {
        if (instance == null) {
            instance = new SdkPrefs(ctx);
        }

        return instance;
    }

    private void loadAdvertisingId(final Context ctx) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String adId = prefs.getString(deviceIdKey, "");
        boolean adDoNotTrack = prefs.getBoolean(doNotTrackKey, true);

        // The cache is filled before the lookup starts, so getDeviceId returns the last stored ID
        // (empty on first run) while the task runs.
        deviceId = adId;
        doNotTrack = adDoNotTrack;

        // With no callback, this lookup only refreshes the cache and the preferences.
        AdIdTask task = new AdIdTask(ctx, null);

        task.execute();
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * With nothing stored, the "[]" default gives an empty set. A parse failure is swallowed,
     * leaving only the values read before it, or none if the string is not a JSON array.
     */
    public Set<String> getReportEventGroups(Context ctx) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Set<String> result = new HashSet<>();

        String str = prefs.getString(reportEventGroupsKey, "[]");
        try {
            JSONArray json = new JSONArray(str);
            int count = json.length();
            for ( int i = 0; i < count; i++ ) {
                String value = json.getString(i);
                result.add(value);
            }

        } catch ( JSONException e ) {

        }

        return result;
    }

    /**
     * With forceRefresh, the callback fires later from onPostExecute on the UI thread, after the
     * lookup and save. Otherwise it fires synchronously with the cached pair, falling back to
     * preferences when no ID is cached.
     */
    public void getAdvertisingId(final Context ctx, boolean forceRefresh, AdIdCallback listener ) {
        boolean doFetch = forceRefresh;
        if ( doFetch ) {
            // will return after initiating fetch
            AdIdTask task = new AdIdTask(ctx, listener);
            task.execute();
            return;
        }

        String adId = deviceId;
        Boolean trackDevice = doNotTrack;
        if (adId == null ) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            adId = prefs.getString(deviceIdKey, "");
            trackDevice = prefs.getBoolean(doNotTrackKey, true);
            deviceId = adId;
            doNotTrack = trackDevice;
        }

        if ( listener != null )
            listener.onAdvertisingId(adId, trackDevice);
    }

    public void setDmpEventsEnabled(Context context, boolean enabled ) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        // The flag is stored as 2 for enabled and 1 for disabled, so 0, the read default, can mean
        // never set.
        edit.putInt(this.dmpEventsKey, enabled == true ? 2 : 1 );
        edit.apply();
    }

    public boolean isDmpEventsEnabled (Context context ) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int value = preferences.getInt(this.dmpEventsKey, 0);

        // Only a stored 1 disables: a stored 2 or an unset key (read as 0) both give true.
        return value != 1 ? true : false;
    }

    /**
     * The cache is updated first, then the ID, the flag and the current time are persisted;
     * apply() writes asynchronously. The AdStats hooks run just before and just after the write.
     */
    private void saveAdvertisingId(Context ctx, String adId, boolean doNotTrack) {
        deviceId = adId;
        this.doNotTrack = doNotTrack;

        AdStats.onBeforeAdvertisingIdSaved();

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

        final SharedPreferences.Editor edit = settings.edit();
        edit.putString(deviceIdKey, adId);
        edit.putBoolean(doNotTrackKey, doNotTrack);
        edit.putLong(lastUpdatedKey, System.currentTimeMillis());
        edit.apply();

        AdStats.onAdvertisingIdSaved();
    }

    //Google API to get the deviceid
    private class AdIdTask extends AsyncTask<Void, Void, String> {
        /**
         * doInBackground runs on a worker thread and onPostExecute on the UI thread. An AsyncTask
         * instance can execute only once, so every lookup builds a new task.
         */
        Context context;
        AdIdCallback listener;

        AdIdTask(final Context ctx, AdIdCallback cb) {
            context = ctx;
            listener = cb;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String adId = "";
            try {
                // The class is loaded by name, so this code still runs without Google Play
                // services; a missing class or a failing call lands in the catch and yields an
                // empty ID.
                Class aClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method method = aClass.getMethod("getAdvertisingIdInfo", Context.class);
                String abc = method.invoke(null, context).toString();
                // The result's toString() loses its first character and is split on '}'. The first
                // piece is used as the ID and the second is compared with "true" as the
                // limit-tracking flag; too few pieces throws and is caught below.
                String id = abc.substring(1).split("\\}")[0];
                String doNotTrackStr = abc.substring(1).split("\\}")[1];
                // limited ad tracking: keep the id empty
                if (doNotTrackStr.equals("true")) {
                    Logger.logWarning("MobfoxSDK", "dbg: ### Querying info.. ###");
                } else {
                    if (id != null && id.length() > 0) {
                        Logger.logWarning("MobfoxSDK", "dbg: ### Querying info... ###");
                    } else {
                        Logger.logWarning("MobfoxSDK", "dbg: ### Querying info.... ###");
                    }
                    adId = id;
                }
            } catch (Throwable e) {
                Logger.logWarning("MobfoxSDK", "dbg: ### Read info ###");
                if (e.getMessage() != null) {
                    Logger.logDebug("MobfoxSDK", "google play throwable " + e.getMessage());
                } else {
                    Logger.logDebug("MobfoxSDK", "google play throwable");
                }
                return "";
            }

            // return being computed on non ui thread
            return adId;
        }

        // this is called when doInBackground() is finished
        @Override
        protected void onPostExecute(String adId) {
            // A null or empty ID always saves doNotTrack as true, so a failed lookup also replaces
            // the stored ID with an empty one.
            boolean doNotTrack = false;
            if ( adId == null || adId.isEmpty() ) {
                Logger.logWarning("MobfoxSDK", "dbg: ### Got info.. ###");
                doNotTrack = true;
            } else {
                Logger.logWarning("MobfoxSDK", "dbg: ### Got info... ###");
            }

            saveAdvertisingId( context, adId, doNotTrack);
            if ( listener != null) {
                listener.onAdvertisingId(adId, doNotTrack);
            }

        }
    }

    public interface AdIdCallback {
        void onAdvertisingId(String id, boolean doNotTrack);
    }

    public boolean isDoNotTrack() {
        return doNotTrack;
    }

    /**
     * Writes the set as a JSON array string, the form getReportEventGroups parses back, replacing
     * any earlier groups.
     */
    public void setReportEventGroups(Context ctx, Set<String> eventGroups) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        JSONArray json = new JSONArray(eventGroups);
        edit.putString(reportEventGroupsKey, json.toString());
        edit.apply();

    }

    public void setReportCrashEvents( Context ctx, boolean enabled ) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(reportCrashEventsKey, enabled );
        edit.apply();
    }

    public boolean isReportCrashEvents( Context ctx ) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Crash reporting stays off until it is explicitly enabled.
        return prefs.getBoolean(reportCrashEventsKey, false);
    }

}
