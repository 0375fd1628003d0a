/*
 * Keeps the SDK's server configuration, controller scripts and publication list in PrefsStore, and
 * requests whichever piece is missing from the backend with timestamped, HMAC-signed GET requests
 * queued on RequestManager. loadConfigs drives a chain of callbacks that checks config, then
 * scripts, then publications, and writes a status code for each into the shared instance fields.
 * resolveConfigState turns those codes into one result for the caller and then arms the refresh
 * timers. The two timers are static CountDownTimers started on the main thread; when they run out,
 * they request config or publications again. Per-publication lookups by invh scan an in-memory
 * list restored from storage when the singleton is built.
 */
package ads.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.webview.bridge.AdStats;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {

    /**
     * In-memory copy of the stored publications, filled by loadPublications when the singleton is
     * constructed; getPublication, isOpenInExternal and getRefreshRateFor scan it.
     */
    private ArrayList<JSONObject> publications;

    /**
     * Created by the first getInstance call, whose context is used to restore publications.
     */
    private static ConfigLoader instance;

    /**
     * Static so a new schedule can cancel the timer armed by an earlier one; each start method
     * cancels its previous timer before creating another, so at most one of each kind counts down.
     */
    private static CountDownTimer configTimer;
    private static CountDownTimer pubsTimer;

    /**
     * Context recorded by the latest startPubsTimer call and read in the timer's onFinish to issue
     * the request.
     */
    private static Context pubsContext;

    /**
     * Same role as pubsContext, for the config timer.
     */
    private static Context configContext;

    // 0 = not loaded yet, 1 = failed, 2 = loaded, 3 = result already reported
    int configStatus = 0;
    int pubsStatus = 0;
    int scriptsStatus = 0;


    /**
     * Restoring here lets the invh lookups answer from the last stored list before any network
     * request completes.
     */
    private ConfigLoader(Context context) {
        publications = new ArrayList<>();
        loadPublications( context ); //restoring last publications
    }

    /**
     * Checks storage (or the local asset override) rather than the in-memory list. A non-empty
     * array counts as success with no request; otherwise fetchPublications runs and only its error
     * is passed on. readPublicationsArray returns an empty array rather than null, so length()
     * here always has an array to work on.
     */
    final void ensurePublications(final Context context, final ResultCallback callback) {
        JSONArray pubs = ConfigLoader.getInstance( context ).readPublicationsArray( context );
        if (pubs.length() > 0)
            callback.onResult( null, null );
        else
            fetchPublications( context, new ResultCallback() {
                @Override
                public void onResult(String errorMessage, String scripts) {
                    callback.onResult( errorMessage, null );
                }
            } );
    }

    /**
     * Each timer fires when its data expires, and expiry is the last fetch time plus the TTL.
     * Example with the default TTL of 3,600,000 ms: fetched at T and now at T + 1,000,000 gives a
     * timer of 2,600,000 ms; once now passes expiry the timer is set to 100 ms. A missing
     * last-fetch time reads as 0, so expiry equals the TTL and lies in the past, which also gives
     * 100 ms.
     */
    private void scheduleRefresh(Context context) {
        long now = System.currentTimeMillis();

        long lastTimeGotConfig = PrefsStore.getInstance( context ).getLong( "prefsLastTimeGotConfig", 0 );
        long ttl = getConfigTtl( context );
        long configGoneMillis = ttl + lastTimeGotConfig;
        if (now > configGoneMillis)
            postConfigTimer( context, 100 );
        else
            postConfigTimer( context, configGoneMillis - now );

        long lastTimeGotPubs = PrefsStore.getInstance( context ).getLong( "prefsLastTimeGotPubs", 0 );
        ttl = getPublicationsTtl( context );
        long pubsGoneMillis = ttl + lastTimeGotPubs;
        // Because of short-circuit evaluation, the force-update flag is read and cleared only when
        // publications have not already expired; on an expired list the flag stays set for a later
        // call.
        if (now > pubsGoneMillis || consumeForceUpdate( context))
            postPubsTimer( context, 100 );
        else
            postPubsTimer( context, pubsGoneMillis - now );
    }

    /**
     * Replaces the list's contents. If an element is not an object, the loop stops there, keeping
     * the elements read before it and dropping the rest.
     */
    private void loadPublications(Context context) {
        JSONArray pubArray = readPublicationsArray( context );

        publications.clear();
        if (pubArray != null && pubArray.length() > 0) {
            try {
                for (int i = 0, j = pubArray.length(); i < j; i++) {
                    JSONObject pub = pubArray.getJSONObject( i );
                    publications.add( pub );
                }
            }
            catch (JSONException err) {
            }
        }
    }

    /**
     * A publications.json asset, when readLocalJsAsset returns it, replaces the stored array
     * entirely; otherwise the stored string is used, defaulting to an empty array. Unparseable
     * JSON also yields an empty array, so callers never get null.
     */
    private JSONArray readPublicationsArray(Context context) {
        // stored publications
        String json = PrefsStore.getInstance( context ).getString( "publications_array", "[]" );
        // local override
        String zonesJson = SdkUtils.readLocalJsAsset( context, "publications.json" );
        if (zonesJson != null)
            json = zonesJson;
        JSONArray array = new JSONArray();
        try {
            final JSONArray tmp = new JSONArray( json );
            array = tmp;
        }
        catch (JSONException err) {
        }
        return array;
    }

    /*
	 * START SINGLETON METHODS
	 */

    public static ConfigLoader getInstance(Context context) {
        // Later calls return the existing instance and do not use their context argument for
        // construction.
        if (instance == null) {
            instance = new ConfigLoader( context );
        }
        return instance;
    }

    /**
     * Default 60 * 60 * 1000 = 3,600,000 ms, one hour. PrefsStore lowercases keys, so this reads
     * the "publications_ttl" entry.
     */
    protected long getPublicationsTtl(Context context) {
        return PrefsStore.getInstance( context ).getLong( "PUBLICATIONS_TTL", 60 * 60 * 1000 );
    }

    public int getRefreshRate(Context context) {
        return PrefsStore.getInstance( context ).getInt( "refreshRate", 10 );
    }

    /**
     * Same one-hour default as the publications TTL, under the key "ttl".
     */
    protected long getConfigTtl(Context context) {
        return PrefsStore.getInstance( context ).getLong( "ttl", 60 * 60 * 1000 );
    }

    public String getDmpUrl(Context context) {
        return PrefsStore.getInstance( context ).getString( "dmp_url", "" );
    }

    protected String getSspUrl(Context context) {
        return PrefsStore.getInstance( context ).getString( "ssp_url", "" );
    }

    /**
     * Raw stored value with 0 as default; isUseDmp treats only 2 as enabled.
     */
    public int getUseDmpOrUnknown(Context context) {
        return PrefsStore.getInstance( context ).getInt( "USE_DMP_OR_UNKNOWN", 0 );
    }

    public boolean isUseDmp(Context context) {
        return getUseDmpOrUnknown( context ) == 2;
    }

    /**
     * A non-null first argument signals failure. Only ensureConfig passes a version as the second
     * argument; the scripts and publications steps pass null.
     */
    public interface ResultCallback {
        public void onResult(String errorDescription, String convoyVersion);

    }

    /**
     * Fetches the config if the ssp url or convoy version is missing.
     *
     * @param context
     * @param callback receives the error, if any, and the convoy version
     */
    private void ensureConfig(final Context context, final ResultCallback callback) {
        // A fetch is needed when either the SSP URL or the convoy version is empty; with both
        // present, the stored version is reported at once with no request.
        String sspUrl = ConfigLoader.getInstance( context ).getSspUrl( context );
        String convoyVersion = ConfigLoader.getInstance( context ).getConvoyVersion( context );

        if (sspUrl == null || sspUrl.length() <= 0 || convoyVersion == null || convoyVersion.length() <= 0) {
            fetchConfig( context, new ResultCallback() {
                @Override
                public void onResult(String errorDescription, String newConvoyVersion) {
                    callback.onResult( errorDescription, newConvoyVersion );
                }
            } );
        } else {
            callback.onResult( null, convoyVersion );
        }
    }

    /**
     * Fetches the scripts if no controller html is stored.
     *
     * @param context
     * @param callback receives the error, if any
     */
    final void ensureScripts(final Context context, final String convoyVersion, final ResultCallback callback) {
        // The stored controller HTML defaults to an empty string, so a missing entry triggers
        // fetchScripts with the convoy version from the config step.
        String controllerHtml = ConfigLoader.getInstance( context ).getControllerHtml( context );
        if (controllerHtml.length() <= 0) {
            fetchScripts( context, convoyVersion, new ResultCallback() {
                @Override
                public void onResult(String errorDescription, String convoyVersion) {
                    callback.onResult( errorDescription, null );
                }
            } );
        } else {
            callback.onResult( null, null );
        }
    }

    /**
     * Default 1 when nothing is stored; the key is read as spelled.
     */
    public int getInterVideoOrientation(Context context) {
        return PrefsStore.getInstance( context ).getInt( "INTER_VIDEO_ORIENTAION_TREATMENT", 1 );
    }

    /**
     * Reports only when all three statuses have left 0 and none is 3. With all at 2, the caller
     * gets success and every status becomes 3, so a repeated call in that state reports nothing.
     * If any is 1, the caller gets "no config" and the codes stay as they are, so a later call
     * with the same codes reports again. Example: C=2, S=1, P=2 gives "no config"; C=2, S=2, P=2
     * gives success and then C=S=P=3.
     */
    final void resolveConfigState(Context context, String reason, ResultCallback callback) {
        boolean complete = false;
        boolean withErrors = false;
        // The status reads are bracketed by AdStats.beginConfig and endConfig, as are the status
        // writes in the chain's callbacks.
        AdStats.beginConfig();
        if (configStatus != 0 && pubsStatus != 0 && scriptsStatus != 0) {
            if (configStatus != 3 && pubsStatus != 3 && scriptsStatus != 3) {
                complete = true;
                if (configStatus == 1 || pubsStatus == 1 || scriptsStatus == 1)
                    withErrors = true;

                if (!withErrors) {
                    configStatus = 3;
                    scriptsStatus = 3;
                    pubsStatus = 3;
                }
            }
        }

        AdStats.endConfig();

        if (complete) {
            if (withErrors) {
                callback.onResult( "no config", null );
            }
            else {
                Logger.logDebug( "AdKit", "makeSure OK from " + reason + ", C=" + configStatus + ", S=" + scriptsStatus + ", P=" + pubsStatus );
                callback.onResult( null, null );
            }

            // Runs after the caller has its result, on the error path too, so the refresh timers
            // are armed after failures as well.
            scheduleRefresh( context );
        }
    }

    /**
     * Makes sure config, scripts and publications are loaded, and loads them if needed.
     *
     * @param context
     * @param callback called once config, scripts and publications have all been checked
     */
    public void loadConfigs(final Context context, final ResultCallback callback) {
        Logger.logTrace( "AdKit", "dbg: ### make Sure Configs Are Loaded ###" );

        // The chain runs ConfigCallback, then ensureScripts, then ScriptsCallback, then
        // ensurePublications, then PublicationsCallback, then resolveConfigState. A config error
        // skips the scripts and publications steps and marks pubsStatus as failed too. The outer
        // callback therefore fires on that path as well.
        ensureConfig( context, new ConfigCallback( this, context, callback ) );
    }

    /**
     * First link in the chain. It holds the loader, the context and the caller's callback, and the
     * later links reach them through their nested references instead of copying them.
     */
    static class ConfigCallback implements ResultCallback {
        final ConfigLoader loader;
        final Context context;
        final ResultCallback callback;

        ConfigCallback(ConfigLoader loader, Context context, ResultCallback callback) {
            this.loader = loader;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onResult(String errorDescription, final String convoyVersion) {
            // Marking all three as failed, not only config, is what lets resolveConfigState pass
            // its every-status-nonzero check and report at once.
            if (errorDescription != null) {
                AdStats.beginConfig();
                loader.configStatus = 1;
                loader.scriptsStatus = 1;
                loader.pubsStatus = 1;
                AdStats.endConfig();
                loader.resolveConfigState( context, "errCongfig", callback );
            } else {
                AdStats.beginConfig();
                loader.configStatus = 2;
                AdStats.endConfig();
                Logger.logTrace( "AdKit", "dbg: ### Convoy Version: " + ConfigLoader.getInstance( context ).getConvoyVersion(context));
                // The version passed on is the stored one or the one from fetchConfig, and it
                // becomes the convoy_version query parameter of the scripts request.
                loader.ensureScripts( context, convoyVersion, new ScriptsCallback( this ) );
            }
        }
    }

    /**
     * A scripts failure is recorded as 1 but does not stop the chain; the publications check still
     * runs.
     */
    static class ScriptsCallback implements ResultCallback {
        final ConfigCallback configCallback;

        ScriptsCallback(ConfigCallback configCallback) {
            this.configCallback = configCallback;
        }

        @Override
        public void onResult(String errorDescription, String newConvoyVersion) {
            AdStats.beginConfig();
            if (errorDescription != null)
                configCallback.loader.scriptsStatus = 1;
            else
                configCallback.loader.scriptsStatus = 2;
            AdStats.endConfig();
            configCallback.loader.ensurePublications( configCallback.context, new PublicationsCallback( this ) );
        }
    }

    /**
     * Last link: records the publications result and asks resolveConfigState to report to the
     * caller held by ConfigCallback.
     */
    static class PublicationsCallback implements ResultCallback {
        final ScriptsCallback scriptsCallback;

        PublicationsCallback(ScriptsCallback scriptsCallback) {
            this.scriptsCallback = scriptsCallback;
        }

        @Override
        public void onResult(String errorDescription, String newConvoyVersion) {
            AdStats.beginConfig();
            if (errorDescription != null)
                scriptsCallback.configCallback.loader.pubsStatus = 1;
            else
                scriptsCallback.configCallback.loader.pubsStatus = 2;
            AdStats.endConfig();
            scriptsCallback.configCallback.loader.resolveConfigState( scriptsCallback.configCallback.context, "checkedPubs", scriptsCallback.configCallback.callback );
        }
    }

    private void cancelConfigTimer() {
        if (configTimer != null) {
            configTimer.cancel();
            configTimer = null;
        }
    }

    /**
     * CountDownTimer delivers its callbacks through a Handler on the thread that creates it, so
     * the timer is started on the main thread. It uses runOnUiThread when the context is an
     * Activity, or a main-looper Handler when the cast throws ClassCastException.
     */
    private void postPubsTimer(final Context context, final long millis) {
        try {
            ( (Activity) context ).runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    startPubsTimer( context, millis );
                }
            } );
        }
        catch (ClassCastException err) {
            new Handler( Looper.getMainLooper() ).post( new Runnable() {
                @Override
                public void run() {
                    startPubsTimer( context, millis );
                }
            } );
        }
    }

    /**
     * Same main-thread dispatch as postPubsTimer, for the config timer.
     */
    private void postConfigTimer(final Context context, final long millis) {
        try {
            ( (Activity) context ).runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    startConfigTimer( context, millis );
                }
            } );
        }
        catch (ClassCastException err) {
            new Handler( Looper.getMainLooper() ).post( new Runnable() {
                @Override
                public void run() {
                    startConfigTimer( context, millis );
                }
            } );
        }
    }

    /**
     * Cancelling first means the latest schedule replaces any earlier one.
     */
    private void startConfigTimer(final Context context, final long millis) {
        cancelConfigTimer();

        configContext = context;

        Logger.logDebug( "AdKit", "dbg: ### Trigger next Config query for: " + millis );

        // Ticks are ignored, so the interval only needs to be positive: 100 ms gives 5 ms, while
        // anything under 20 ms divides to 0 and is raised to 1.
        long interval = millis / 20;
        if (interval == 0) {
            interval = 1;
        }

        configTimer = new CountDownTimer( millis, interval ) {
            public void onTick(long millisUntilFinished) {
                // do nothing here ...
            }

            public void onFinish() {
                // trigger new download
                configTimer = null;
                // With a null callback the outcome reaches no caller; the error listener checks
                // for null before reporting.
                ConfigLoader.getInstance( configContext ).fetchConfig( configContext,null);
            }
        };

        if (configTimer != null)
            configTimer.start();
    }

    public int getInterHtmlOrientation(Context context) {
        return PrefsStore.getInstance( context ).getInt( "INTER_HTML_ORIENTAION_TREATMENT", 1 );
    }

    /**
     * Signs the current timestamp plus the package name and sends both in the query, along with
     * platform=android. A request error reaches the callback as String.valueOf(error).
     */
    private void fetchPublications(final Context context, final ResultCallback callback) {
        ///api/publications
        final String ts = String.valueOf( System.currentTimeMillis() );
        final String applicationPackage = context.getPackageName();
        final String signature = signRequest( ts, applicationPackage );

        String url = "https://sdk.example/api/publications";
        url += "?ts=" + ts;
        url += "&platform=android";
        url += "&app_identifier=" + applicationPackage;
        url += "&key=" + signature;

        Logger.logDebug( "AdKit", "dbg: ### Publications url: " + url );
        long lastTimeicons = System.currentTimeMillis();
        // The fetch time is stored before the request is sent, so scheduleRefresh counts the TTL
        // from this attempt whether or not it succeeds.
        PrefsStore.getInstance( context ).putLong2( "prefsLastTimeGotPubs", lastTimeicons );

        JsonArrayRequest jsonAiconsArrayRequest = new JsonArrayRequest(
                com.android.volley.Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.onResult( String.valueOf( error ), null );
                    }
                } );

        RequestManager.getInstance( context ).addRequest( context, jsonAiconsArrayRequest );
    }

    private void cancelPubsTimer() {
        if (pubsTimer != null) {
            pubsTimer.cancel();
            pubsTimer = null;
        }
    }

    /**
     * Same signed query as fetchPublications plus convoy_version; unlike the config and
     * publications requests, it stores no fetch time.
     */
    private void fetchScripts(final Context context, String convoyVersion, final ResultCallback callback) {
        final String ts = String.valueOf( System.currentTimeMillis() );
        final String applicationPackage = context.getPackageName();
        final String signature = signRequest( ts, applicationPackage );

        String url = "https://sdk.example/api/scripts";
        url += "?ts=" + ts;
        url += "&app_identifier=" + applicationPackage;
        url += "&key=" + signature;
        url += "&convoy_version=" + convoyVersion;
        url += "&platform=android";

        Logger.logDebug( "AdKit", "dbg: ### Scripts url: " + url );

        JsonObjectRequest jsonAiconsObjRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.onResult( String.valueOf( error ), null );
                    }
                } );

        RequestManager.getInstance( context ).addRequest( context, jsonAiconsObjRequest );
    }

    /**
     * When the timer runs out, publications are refetched only if either timestamp is missing (0)
     * or the PUBLICATIONS_TS value is newer than prefsLocalPubsTS; otherwise the timer is re-armed
     * for one full TTL. Example: local 500 and server 700 fetches; local 700 and server 700 waits
     * another TTL.
     */
    private void startPubsTimer(final Context context, final long millis) {
        cancelPubsTimer();

        pubsContext = context;

        Logger.logDebug( "AdKit", "dbg: ### Trigger next Publications query for: " + millis );

        long interval = millis / 20;
        if (interval == 0) {
            interval = 1;
        }

        pubsTimer = new CountDownTimer( millis, interval ) {
            public void onTick(long millisUntilFinished) {
                // do nothing here ...
            }

            public void onFinish() {
                // trigger new download
                pubsTimer = null;
                long prefsLocalPubsTS = PrefsStore.getInstance( context ).getLong( "prefsLocalPubsTS", 0 );
                long prefsPublicationTS = PrefsStore.getInstance( context ).getLong( "PUBLICATIONS_TS", 0 );

                if (prefsLocalPubsTS == 0 || prefsPublicationTS == 0 || prefsPublicationTS > prefsLocalPubsTS)
                    ConfigLoader.getInstance( pubsContext ).fetchPublications( pubsContext, null );
                else {
                    Logger.logTrace( "AdKit", "dbg: ### Publications timestamp is up to date, so re-trigerring ###" );
                    postPubsTimer( context, getPublicationsTtl( context ) );
                }
            }
        };

        if (pubsTimer != null)
            pubsTimer.start();
    }

    /**
     * The config_ts parameter is added only once a nonzero CONFIGURATION_TS is stored, so a
     * request made without one omits it. As with publications, the fetch time is written before
     * the request is queued.
     */
    private void fetchConfig(final Context context, final ResultCallback callback) {
        final String ts = String.valueOf( System.currentTimeMillis() );
        final String applicationPackage = context.getPackageName();
        final String signature = signRequest( ts, applicationPackage );

        long convoyVersionTs = PrefsStore.getInstance( context ).getLong( "CONFIGURATION_TS", 0 );

        String url = "https://sdk.example/api/init";
        url += "?ts=" + ts;
        url += "&app_identifier=" + applicationPackage;
        url += "&key=" + signature;
        if (convoyVersionTs != 0)
            url += "&config_ts=" + convoyVersionTs;
        url += "&platform=android";

        Logger.logDebug( "AdKit", "dbg: ### Config url: " + url );

        long lastTimeConfig = System.currentTimeMillis();
        PrefsStore.getInstance( context ).putLong2( "prefsLastTimeGotConfig", lastTimeConfig );

        StringRequest stringRequest = new StringRequest(
                com.android.volley.Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // do nothing
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.onResult( String.valueOf( error ), null );
                    }
                }
        );

        RequestManager.getInstance( context ).addRequest( context, stringRequest );
    }

    /**
     * The first publication whose invh matches case-insensitively and has a features object
     * decides the result. A match without features is skipped and the scan continues; false when
     * nothing decides.
     */
    public boolean isOpenInExternal(String invh) {
        if (publications != null && publications.size() > 0) {
            for (JSONObject pub : publications) {
                if (pub == null)
                    continue;

                String pubInvh = SdkUtils.getJsonString( pub, "invh" );
                if (pubInvh != null && pubInvh.equalsIgnoreCase( invh )) {
                    JSONObject feat = SdkUtils.getJsonObject( pub, "features" );
                    if (feat != null) {
                        return SdkUtils.getJsonBoolean( feat, "openInExternal" );
                    }
                }
            }
        }

        return false;
    }

    /**
     * Computes HMAC-SHA256 over the timestamp followed by the package name, Base64-encodes it
     * without line breaks, then URL-encodes it because Base64 output can contain '+', '/' and '='.
     * Any exception leaves the result null.
     */
    private String signRequest(String ts, String applicationPackage) {
        String signature = null;
        try {
            String token = ts + applicationPackage;
            final String secretKey = "YOUR_SIGNING_SECRET";

            Mac sha256 = Mac.getInstance( "HmacSHA256" );
            SecretKeySpec secret_key_spec = new SecretKeySpec( secretKey.getBytes(), "HmacSHA256" );
            sha256.init( secret_key_spec );

            byte[] hash = sha256.doFinal( token.getBytes() );
            final String hmac5 = Base64.encodeToString( hash, Base64.NO_WRAP );
            String encodedHmac5 = URLEncoder.encode( hmac5, "UTF-8" );
            signature = encodedHmac5;
        }
        catch (Exception error) {
        }
        return signature;
    }

    /**
     * Read-and-clear: a set flag yields true once and then false until something sets it again.
     */
    protected boolean consumeForceUpdate(Context context) {
        boolean value = PrefsStore.getInstance( context ).getBoolean( "FORCE_UPDATE_PUBS", false );
        PrefsStore.getInstance( context ).putBoolean2( "FORCE_UPDATE_PUBS", false );
        if (value)
            Logger.logTrace( "AdKit", "dbg: ### FORCE_UPDATE_PUBS ###" );
        return value;
    }

    /**
     * Returns the first publication whose invh matches case-insensitively, or null when none does
     * or the list is empty.
     */
    public JSONObject getPublication(String invh) {
        if (publications != null && publications.size() > 0) {
            for (JSONObject pub : publications) {
                if (pub == null)
                    continue;

                String pubInvh = SdkUtils.getJsonString( pub, "invh" );
                if (pubInvh != null && pubInvh.equalsIgnoreCase( invh )) {
                    return pub;
                }
            }
        }

        return null;
    }

    public String getControllerHtml(Context context) {
        return PrefsStore.getInstance( context ).getString( "controller.html", "" );
    }

    /**
     * Only a matching publication that has a refreshRate key answers; a match without it is passed
     * over. -1 means no answer.
     */
    public int getRefreshRateFor(String invh) {
        if (publications != null && publications.size() > 0) {
            for (JSONObject pub : publications) {
                if (pub == null)
                    continue;

                String pubInvh = SdkUtils.getJsonString( pub, "invh" );
                if (pubInvh != null && pubInvh.equalsIgnoreCase( invh ) && pub.has( "refreshRate" )) {
                    return SdkUtils.getJsonInt( pub, "refreshRate" );
                }
            }
        }

        return -1;
    }

    /**
     * Empty string when unset, which ensureConfig treats as missing.
     */
    protected String getConvoyVersion(Context context) {
        return PrefsStore.getInstance( context ).getString( "convoy_version", "" );
    }
}
