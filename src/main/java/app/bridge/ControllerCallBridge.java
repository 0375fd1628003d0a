/*
 * Lets page JavaScript report named events to AdStats under the tag given at construction, after
 * swapping a leading "Banner" in the event name for the configured prefix. Only calls whose object
 * name equals "MFXController", ignoring case, are sent.
 */
package app.bridge;

import ads.sdk.util.Logger;
import android.content.Context;
import android.webkit.JavascriptInterface;
import app.webview.bridge.AdStats;

public class ControllerCallBridge {

        Context context;
        String tag;           // used with stats
        String bannerPrefix;  // replaces the "Banner" prefix of event names

        public ControllerCallBridge(Context inContext, String tag, String bannerPrefix) {
            this.context = inContext;
            this.tag = tag;
            this.bannerPrefix = bannerPrefix;
        }

        // Both event name and (optional) value are passed as strings
        @JavascriptInterface
        public void callFunc(String objectName, String sName) {
            // Delegates with a null value, so the event goes out through sendEvent.
            callFunc (objectName, sName, null);
        }

        /**
         * substring(6) drops the six characters of "Banner", so "BannerShown" with prefix "Video"
         * becomes "VideoShown". A null sName or objectName throws NullPointerException.
         */
        @JavascriptInterface
        public void callFunc(String objectName, String sName,  String sValue) {
            // swap the "Banner" prefix for the configured one
            if (sName.startsWith("Banner")) sName = bannerPrefix+sName.substring(6);

            Logger.logTrace("MobfoxSDK", "dbg: ### TAG calls callFunc("+objectName+", "+sName+", "+sValue+") ###");
            if (objectName.equalsIgnoreCase("MFXController")) {
                // The texts "null" and "undefined", in any case, are handled like a missing value
                // and send the event without one.
                if ((sValue!=null) && (!sValue.equalsIgnoreCase("null") && (!sValue.equalsIgnoreCase("undefined")) ) ){
                    AdStats.sendEventValue(context, tag, sName, sValue);
                }
                else {
                    AdStats.sendEvent(context, tag, sName);
                }
            }

        }




}
