/*
 * Wraps one private SharedPreferences file behind a singleton opened from the first context passed
 * to getInstance. Every typed getter and setter lowercases its key, so "refreshRate" and
 * "refreshrate" name the same entry, and brackets the access with AdStats.begin and end. Writes go
 * through apply(). The store methods copy request values such as consent strings, location, device
 * id and ad-space size into string entries. buildQueryString turns a map into an encoded query.
 */
package ads.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import ads.sdk.util.analytics.AnalyticsManager;
import ads.sdk.util.consent.GdprConsent;
import ads.sdk.util.consent.GdprDetails;
import ads.sdk.util.privacy.CcpaConsent;
import analytics.session.AdInitializer;
import app.webview.bridge.AdStats;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PrefsStore {
    private static PrefsStore instance;

    /**
     * Null until getInstance receives a context; every accessor returns its default or does
     * nothing while it is null.
     */
    private SharedPreferences prefs;

    private PrefsStore() {
    }

    /**
     * The preferences handle is opened only while it is still null, so the first context's file is
     * kept and later contexts are not used.
     */
    public static PrefsStore getInstance(Context context) {

        if (instance == null) {
            instance = new PrefsStore();
        }
        if (instance.prefs == null) {
            instance.prefs = context.getSharedPreferences( "MFX_Storage", Context.MODE_PRIVATE );
        }

        return instance;
    }

    /**
     * Values saved as strings are still read: when the stored type is not int, the string form is
     * parsed. Example: "15" gives 15, while "" or "abc" leaves the default.
     */
    public int getInt(String name, int safeCurrentValue) {
        if (instance == null || instance.prefs == null)
            return safeCurrentValue;

        int value = safeCurrentValue;
        AdStats.begin();
        try {
            value = prefs.getInt( name.toLowerCase(), safeCurrentValue );
        }
        catch (ClassCastException err) {
            try {
                String tmp = prefs.getString( name.toLowerCase(), "" );
                if (tmp != null && tmp.length() > 0)
                    value = Integer.valueOf( tmp );
            }
            catch (ClassCastException e) {
            }
            catch (NumberFormatException e1) {
            }
        }
        finally {
            AdStats.end();
        }
        return value;
    }

    /**
     * Keys are lowercased on write as on read, so any case of a name reaches the same entry.
     */
    public void putInt2(String key, int value) {
        if (instance == null || prefs == null)
            return;

        AdStats.begin();
        prefs.edit().putInt( key.toLowerCase(), value ).apply();
        AdStats.end();
    }

    /**
     * Unlike getInt, there is no string fallback for a value stored under another type.
     */
    public long getLong(String name, long safeCurrentValue) {
        if (instance == null || instance.prefs == null)
            return safeCurrentValue;

        AdStats.begin();
        long value = prefs.getLong( name.toLowerCase(), safeCurrentValue );
        AdStats.end();

        return value;
    }

    public void putLong2(String key, long value) {
        if (instance == null || prefs == null)
            return;

        AdStats.begin();
        prefs.edit().putLong( key.toLowerCase(), value ).apply();
        AdStats.end();
    }

    public String getString(String name, String safeCurrentValue) {
        if (instance == null || instance.prefs == null)
            return safeCurrentValue;

        AdStats.begin();
        String value = prefs.getString( name.toLowerCase(), safeCurrentValue );
        AdStats.end();

        return value;
    }

    public void putString2(String key, String data) {
        if (instance != null && prefs != null) {
            AdStats.begin();
            prefs.edit().putString( key.toLowerCase(), data ).apply();
            AdStats.end();
        }
    }

    public boolean getBoolean(String name, boolean safeCurrentValue) {
        if (instance == null || instance.prefs == null)
            return safeCurrentValue;

        AdStats.begin();
        boolean value = prefs.getBoolean( name.toLowerCase(), safeCurrentValue );
        AdStats.end();

        return value;
    }

    public void putBoolean2(String key, boolean data) {
        if (instance != null && prefs != null) {
            AdStats.begin();
            prefs.edit().putBoolean( key.toLowerCase(), data ).apply();
            AdStats.end();
        }
    }

    /**
     * Stored as a float, so the value keeps about seven significant digits; 48.8566123 comes back
     * as roughly 48.85661.
     */
    public double getDouble(String name, double safeCurrentValue) {
        if (instance == null || instance.prefs == null)
            return safeCurrentValue;

        AdStats.begin();
        double value = prefs.getFloat( name.toLowerCase(), (float) safeCurrentValue );
        AdStats.end();

        return value;
    }

    /**
     * Narrowed to float on write, matching getDouble's float read.
     */
    public void putDouble(String key, double data) {
        if (instance == null || prefs == null)
            return;

        AdStats.begin();
        prefs.edit().putFloat( key.toLowerCase(), (float) data ).apply();
        AdStats.end();
    }

    /**
     * Identical in body to removeEntry, removeItem and removeKey.
     */
    public void removeValue(String key) {
        if (instance != null && prefs != null) {
            AdStats.begin();
            prefs.edit().remove( key.toLowerCase() ).apply();
            AdStats.end();
        }
    }

    /**
     * Same removal as removeEntry, without the AdStats bracketing.
     */
    public void removeQuietly(String key) {
        if (instance != null && prefs != null)
            prefs.edit().remove( key.toLowerCase() ).apply();
    }

    public void removeEntry(String key) {
        if (instance != null && prefs != null) {
            AdStats.begin();
            prefs.edit().remove( key.toLowerCase() ).apply();
            AdStats.end();
        }
    }

    public void removeItem(String key) {
        if (instance != null && prefs != null) {
            AdStats.begin();
            prefs.edit().remove( key.toLowerCase() ).apply();
            AdStats.end();
        }
    }

    public void removeKey(String key) {
        if (instance != null && prefs != null) {
            AdStats.begin();
            prefs.edit().remove( key.toLowerCase() ).apply();
            AdStats.end();
        }
    }

    /**
     * Values are URL-encoded but keys are not, and entries with null values are skipped. The order
     * follows HashMap iteration rather than insertion. Example: {a: "x y", b: null} gives "a=x+y".
     */
    public static String buildQueryString(HashMap<String, String> params) {
        List<String> pairs = new ArrayList<String>();
        for (String key : params.keySet()) {
            String value = params.get( key );
            if (value == null)
                continue;
            try {
                pairs.add( String.format( "%s=%s", key, URLEncoder.encode( value, "UTF-8" ) ) );
            }
            catch (UnsupportedEncodingException error) {

            }
        }

        StringBuffer buffer = new StringBuffer();
        for (String pair : pairs) {
            buffer.append( pair + "&" );
        }
        String queryString = buffer.toString();

        // Drops the trailing '&'; the length check keeps the result "" for an empty or all-null
        // map.
        if (queryString.length() >= 1)
            queryString = queryString.substring( 0, queryString.length() - 1 );

        return queryString;
    }

    // tracking is always allowed
    public boolean isTrackingAllowed(Context context) {
        return true;
    }

    /**
     * Adapter-supplied coordinates win when both are nonzero, so a coordinate of exactly 0 counts
     * as unset. Otherwise the last known location is used, and with none the strings are removed.
     * Locale.US keeps '.' as the decimal separator whatever the device locale. Any Throwable
     * leaves the previous values unchanged.
     */
    public void storeLocation(Context context) {
        if (!isTrackingAllowed( context )) {
            removeEntry( "latitude" );
            removeEntry( "longitude" );
            removeEntry( "adapter_latitude" );
            removeEntry( "adapter_longitude" );
            return;
        }

        double latValue = getDouble( "adapter_latitude", 0f );
        double lonValue = getDouble( "adapter_longitude", 0f );
        if (latValue != 0f && lonValue != 0f) {
            putString2( "latitude", String.format( Locale.US, "%f", latValue ) );
            putString2( "longitude", String.format( Locale.US, "%f", lonValue ) );
            return;
        }

        try {
            Location loc = AnalyticsManager.getInstance().getLastLocation( context );

            if (loc != null) {
                putString2( "latitude", String.format( Locale.US, "%f", loc.getLatitude() ) );
                putString2( "longitude", String.format( Locale.US, "%f", loc.getLongitude() ) );
            }
            else {
                removeEntry( "latitude" );
                removeEntry( "longitude" );
            }
        }
        catch (Throwable tr) {
        }
    }

    /**
     * GDPR consent
     */
    public void storeGdpr(Context context) {
        // Both entries are written only when a consent string exists; otherwise earlier values
        // stay.
        String gdpr = GdprConsent.getConsentString( context );
        if (gdpr != null) {
            putString2( "gdpr", gdpr );
            putString2( "gdpr_consent", new GdprDetails( context ).toString() );
        }
    }

    /**
     * Most values are rewritten on every call. The CCPA string is removed when absent, while
     * f_audience_reporting_enabled is only ever set here, never cleared.
     */
    public void storeAdRequestParams(Context context, String sdkVersion) {
        String doNotTrack = SdkPrefs.getInstance( context ).isDoNotTrack() ? "1" : "0";
        String coppa = getString( "key_subject_to_coppa", "0" );
        String ccpa = CcpaConsent.getCcpaString( context );

        putString2( "dev_dnt", doNotTrack );
        putString2( "coppa", coppa );
        putString2( "c_mraid", "2" );
        putString2( "rt", "android_app" );
        putString2( "sub_bundle_id", SdkUtils.getPackageName( context ) );
        putString2( "c_customevents", "1" );
        // The version string combines a fixed prefix with the sdkVersion argument.
        putString2( "v", "4.1.6_" + sdkVersion );
        putString2( "r_resp", "json" );
        if (isTrackingAllowed( context )) {
            String deviceId = SdkPrefs.getInstance( context ).getDeviceId();
            putString2( "o_andadvid", deviceId );
        }
        else {
            removeEntry( "o_andadvid" );
        }
        if (ccpa != null) {
            putString2( "ccpa_str", ccpa );
        }
        else {
            removeEntry( "ccpa_str" );
        }

        putString2( "u", AdInitializer.getUserId( context ) );
        if (SdkUtils.hasWifiAndLocationPermissions( context )) {
            putString2( "f_audience_reporting_enabled", "1" );
        }
    }

    /**
     * Dimensions are stored as decimal strings and the zone id under "s".
     */
    public void storeAdSpace(int w, int h, String zoneId) {
        putString2( "adspace_width", "" + w );
        putString2( "adspace_height", "" + h );
        putString2( "s", zoneId );
    }

    /**
     * The endpoint is written only for rewarded requests with a non-null URL; otherwise any
     * earlier endpoint remains stored.
     */
    public void storeRewardedParams(int w, int h, String zoneId, boolean isRewarded, String rewardedEndPointUrl) {
        storeAdSpace( w, h, zoneId );

        putString2( "v_rewarded", isRewarded ? "1" : "0" );
        if (isRewarded && rewardedEndPointUrl != null)
            putString2( "v_rewarded_endpoint", rewardedEndPointUrl );
    }
}
