/*
 * Static helpers: JSON getters that tolerate missing keys, a CPM lookup across several response
 * layouts, permission and connectivity checks, optional reading of local JavaScript assets, and
 * crash reports forwarded by reflection. Most helpers catch their failures and return a fallback
 * instead of throwing, so callers must handle null, 0, false or empty results.
 */
package ads.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {

    /**
     * Falls back to an empty string if the context throws.
     */
    public static String getPackageName(Context context) {
        String packageName = "";
        try {
            packageName = context.getPackageName();
        } catch (Throwable ex) {
            Logger.logDebug("MobfoxSDK", "bundle error");
        }
        return packageName;
    }

    /**
     * Needs both Wi-Fi permissions and at least one of coarse or fine location; any exception
     * gives false.
     */
    public static boolean hasWifiAndLocationPermissions( Context context ){
        try {
            return (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, "android.permission.CHANGE_WIFI_STATE") == PackageManager.PERMISSION_GRANTED &&
                    (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED));
        }catch( Exception e){
            Logger.logDebug("hasPermissions", "error checking for permissions");
            return false;
        }
    }

    /**
     * These getters return null, 0, false or "" when the key is missing or holds the wrong type.
     * json itself must not be null, since only JSONException is caught.
     */
    public static JSONObject getJsonObject( JSONObject json, String key ){
        try {
            return json.getJSONObject(key);
        }catch(JSONException e ){
            return null;
        }
    }

    public static int getJsonInt( JSONObject json, String key ){
        try {
            return json.getInt(key);
        }catch(JSONException e ){
            return 0;
        }
    }

    public static boolean getJsonBoolean( JSONObject json, String key ){
        try {
            return json.getBoolean(key);
        }catch(JSONException e ){
            return false;
        }
    }

    public static String getJsonString( JSONObject json, String key ){
        try {
            return json.getString(key);
        }catch(JSONException e ){
            return "";
        }
    }

    /**
     * Tries the key as given, then all lower case, then all upper case. For example,
     * "X-Pricing-CPM" also matches "x-pricing-cpm" or "X-PRICING-CPM", but not "X-Pricing-Cpm".
     * With no match the key comes back unchanged, so an opt lookup with it simply misses.
     */
    public static String findKeyIgnoreCase(JSONObject json, String key) {
        if (json.has(key)) return key;

        // Try some common case variations
        String lower = key.toLowerCase();
        if (json.has(lower)) return lower;

        String upper = key.toUpperCase();
        if (json.has(upper)) return upper;

        return key; // Default yoksa aynı key dönecek
    }

    /**
     * Counts a Wi-Fi or mobile network that is connected or still connecting. A null context, a
     * missing service or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        boolean result = false;
        try {
            if (ctx != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager != null) {
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    if ((wifiInfo != null && wifiInfo.isConnectedOrConnecting() == true) || (mobileInfo != null && mobileInfo.isConnectedOrConnecting() == true)) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static JSONArray getJsonArray( JSONObject json, String key ){
        try {
            return json.getJSONArray(key);
        }catch(JSONException e ){
            return null;
        }
    }

    /**
     * Checks four places in order and returns the first value that is 0 or more; -1 marks a
     * missing or non-numeric field. For example, {"ad":{"request":{"cpmPrice":1.5}}} has no root
     * cpm, so step 1 reads -1 and step 2 returns 1.5. A negative price counts as missing, and null
     * means no CPM was found.
     */
    public static Double getCpm(JSONObject jsonResponse) {
        if (jsonResponse == null) return null;

        // 1) Root cpm
        double cpm = jsonResponse.optDouble(findKeyIgnoreCase(jsonResponse, "cpm"), -1.0);
        if (cpm >= 0) return cpm;

        // 2) ad.request.cpmPrice
        JSONObject ad = jsonResponse.optJSONObject(findKeyIgnoreCase(jsonResponse, "ad"));
        // Each nested level is optional, so a missing ad or request makes the step read -1 instead
        // of throwing.
        JSONObject request = (ad != null) ? ad.optJSONObject(findKeyIgnoreCase(ad, "request")) : null;
        cpm = (request != null) ? request.optDouble(findKeyIgnoreCase(request, "cpmPrice"), -1.0) : -1.0;
        if (cpm >= 0) return cpm;

        // 3) ad.headers.X-Pricing-CPM
        JSONObject headers = (ad != null) ? ad.optJSONObject(findKeyIgnoreCase(ad, "headers")) : null;
        cpm = (headers != null) ? headers.optDouble(findKeyIgnoreCase(headers, "X-Pricing-CPM"), -1.0) : -1.0;
        if (cpm >= 0) return cpm;

        // 4) headers.X-Pricing-CPM
        headers = jsonResponse.optJSONObject(findKeyIgnoreCase(jsonResponse, "headers"));
        cpm = (headers != null) ? headers.optDouble(findKeyIgnoreCase(headers, "X-Pricing-CPM"), -1.0) : -1.0;
        if (cpm >= 0) return cpm;

        return null;
    }

    public static String readLocalJsAsset(Context context, String fullFilenameAsset) {
        // Assets are read only when the ReadLocalJS flag is set in PrefsStore. Otherwise, or on an
        // IO failure such as a missing file, the result is null.
        boolean readLocalJS = PrefsStore.getInstance(context).getBoolean("ReadLocalJS", false);
        if ( readLocalJS ) {
            AssetManager assetManager = context.getAssets();
            try {
                InputStream input = assetManager.open(fullFilenameAsset, AssetManager.ACCESS_BUFFER);
                String contents = readStream(input);
                input.close();
                return contents;
            } catch ( IOException e ) {
                return null;
            }
        }
        return null;
    }

    /**
     * Decodes the stream as UTF-8 in 1024-char chunks until it ends; a null stream gives an empty
     * string. The caller closes the stream.
     */
    private static String readStream(InputStream is) throws IOException {

        if ( is == null )
            return "";

        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(
                new InputStreamReader(is, "UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        return writer.toString();

    }

    /**
     * Passes the message to a static String method of a class looked up by name. If the class or
     * method is absent or the call throws, the exception is swallowed and nothing is reported.
     */
    public static void reportBannerCrash( Context ctx, String message ){
        Class[] types = new Class[]{String.class};
        Object[] params = new Object[]{message};
        try {
            Class.forName("com.mobfox.android" + "." + "MobfoxSDK").getMethod("ReportBannerCrash", types).invoke(null, params);
        }catch( Exception e ){

        }
    }

    /**
     * Same reflective forwarding as reportBannerCrash, through a different method name.
     */
    public static void reportInterstitialCrash( Context ctx, String message ){
        Class[] types = new Class[]{String.class};
        Object[] params = new Object[]{message};
        try {
            Class.forName("com.mobfox.android" + "." + "MobfoxSDK").getMethod("ReportInterstitialCrash", types).invoke(null, params);
        }catch( Exception e ){

        }
    }

    /**
     * Same reflective forwarding, with failures swallowed in the same way.
     */
    public static void reportRewardedCrash( Context ctx, String message ){
        Class[] types = new Class[]{String.class};
        Object[] params = new Object[]{message};
        try {
            Class.forName("com.mobfox.android" + "." + "MobfoxSDK").getMethod("ReportRewardedCrash", types).invoke(null, params);
        }catch( Exception e ){

        }
    }

    /**
     * Same reflective forwarding; a method that cannot be found is ignored silently.
     */
    public static void reportNativeCrash( Context ctx, String message ){
        Class[] types = new Class[]{String.class};
        Object[] params = new Object[]{message};
        try {
            Class.forName("com.mobfox.android" + "." + "MobfoxSDK").getMethod("ReportBativeCrash", types).invoke(null, params);
        }catch( Exception e ){

        }
    }

}
