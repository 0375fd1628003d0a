/*
 * Banner ad that plays video from a tag. It keeps a VAST payload, adds an AdEventBridge script
 * interface, and stores request, size and consent data in preferences. Script calls run on the
 * main looper and report callbacks as "ok". getAd gives scripts the VAST list, muted and not
 * fullscreen.
 */
package app.ad.web;

import android.content.Context;

import app.bridge.AdEventBridge;
import app.webview.bridge.AdStats;
import ads.sdk.util.Logger;
import ads.sdk.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerVideoTag extends AdWebView {
    /**
     * getAd parses this as JSON array text, not as raw XML.
     */
    String vastXml;

    public BannerVideoTag(Context context, String requestParams, final String html, int width, int height, String vast, final String pubid, final String baseURL, PageLoadListener listener) throws Exception {
        super(context, width, height, html, pubid, baseURL, listener);

        this.vastXml = vast;
        addJavascriptInterface(new AdEventBridge(this), "mobfox");
        PrefsStore.getInstance(context).storeAdRequestParams(context, requestParams);
        // Stored with false and null for the version flag and extra JSON, which
        // InterstitialVideoTag fills from its caller.
        PrefsStore.getInstance(context).storeRewardedParams(width, height, baseURL, false, null);
        PrefsStore.getInstance(context).storeGdpr(context);
    }

    public void callJavascript(String functionName, String params, String callback) {

        String javascriptFormat = "%s(%s)";
        final String javascript = String.format(javascriptFormat, functionName, params);
        Logger.logTrace("MobfoxSDK", "dbg: ### ==> BannerVideoTag calls " + javascript);

        // The script runs at once on the main looper, otherwise it is posted to it; for example
        // "play" with "[]" becomes play([]).
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            evaluateJavascript(javascript, null);
            if (callback != null) {
                Logger.logTrace("MobfoxSDK", "dbg: ### <== BannerVideoTag calls callCallback for " + functionName + " ###");
                // Reported as soon as evaluation is requested; the script's result is not awaited.
                AdStats.getTracker().reportCallback(callback, null, "ok");
            }
        } else {
            final BannerVideoTag self = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    self.evaluateJavascript(javascript, null);
                    if (callback != null) {
                        Logger.logTrace("MobfoxSDK", "dbg: ### <== BannerVideoTag calls callCallback for " + functionName + " ###");
                        AdStats.getTracker().reportCallback(callback, null, "ok");
                    }
                }
            });
        }
    }

    @Override
    public void close() {

    }

    @Override
    public void onMessage(String actionURL) {

    }

    @Override
    public void onShown() {

    }

    @Override
    public void onEvent(String event) {

    }

    @Override
    public void onLoaded() {

    }

    @Override
    public void onDismissed() {

    }

    public void closeAd(){
        // Destroys the WebView, which must not be used after this.
        destroy();
    }

    @Override
    public JSONObject getAd() {
        JSONObject ad = new JSONObject();
        try {
            // If vastXml is not a JSON array, the exception skips the remaining puts and an empty
            // object is returned.
            ad.put("vastArray", new JSONArray(vastXml));
            ad.put("muted", true);
            ad.put("fullscreen", false);
        } catch (JSONException e) { e.printStackTrace(); }
        return ad;
    }

    @Override
    public String getAdType() {
        // Shares "Banner" with the HTML banner, so both report clicks as BannerListener.Clicked.
        return "Banner";
    }
}
