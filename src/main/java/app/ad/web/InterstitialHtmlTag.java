/*
 * Full-screen HTML ad hosted in an Activity. It keeps the ad JSON and the close-button option,
 * adds an AdEventBridge script interface, and stores request, size and consent data in
 * preferences. Script calls go through the main looper. Closing finishes the hosting Activity
 * through a posted DelayedTask, and the back key is forwarded to the page's OnBack function.
 */
package app.ad.web;

import android.app.Activity;

import app.bridge.AdEventBridge;
import app.webview.bridge.AdStats;
import app.ads.sdk.core.ui.DelayedTask;
import ads.sdk.util.Logger;
import ads.sdk.util.PrefsStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialHtmlTag extends AdWebView {

    String adJson;
    Activity activity;
    /**
     * The initializer runs after the base constructor, so the value is false during
     * setWebViewSettings and is then set from the argument.
     */
    boolean closeButton = false;

    public InterstitialHtmlTag(final Activity activity, String requestParams, String html, final String pubid, String baseURL, String adJson, int width, int height, boolean closeButton, HashMap<String, String> customParams, PageLoadListener listener) throws Exception {
        super(activity, width, height, html, pubid, baseURL, listener);

        this.activity = activity;
        this.adJson = adJson;
        this.closeButton = closeButton;
        addJavascriptInterface(new AdEventBridge(this), "mobfox");
        PrefsStore.getInstance(context).storeAdRequestParams(context, requestParams);
        // Stored with false and null for the version flag and extra JSON.
        PrefsStore.getInstance(context).storeRewardedParams(width, height, baseURL, false, null);
        PrefsStore.getInstance(context).storeGdpr(context);
    }

    public void callJavascript(String functionName, String params, String callback) {

        String javascriptFormat = "%s(%s)";
        final String javascript = String.format(javascriptFormat, functionName, params);

        // The script runs at once on the main looper, otherwise it is posted; the "ok" callback is
        // reported once evaluation is requested.
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            evaluateJavascript(javascript, null);
            if (callback != null) {
                Logger.logTrace("MobfoxSDK", "dbg: ### <== InterstitialHtmlTag calls callCallback for " + functionName + " ###");
                AdStats.getTracker().reportCallback(callback, null, "ok");
            }
        } else {
            final InterstitialHtmlTag self = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    self.evaluateJavascript(javascript, null);
                    if (callback != null) {
                        Logger.logTrace("MobfoxSDK", "dbg: ### <== InterstitialHtmlTag calls callCallback for " + functionName + " ###");
                        AdStats.getTracker().reportCallback(callback, null, "ok");
                    }
                }
            });
        }
    }

    @Override
    public void close() {

        // Always queued, even on the main thread, so finish runs in a later turn of the loop.
        handler.post(new DelayedTask(context) {
            @Override
            public void execute() {
                InterstitialHtmlTag.this.activity.finish();
            }
        });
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
    public void onInterstitialReady(){

    }

    public void closeAd(){
        // Closes by finishing the Activity rather than destroying the view, unlike the banners.
        close();

    }

    @Override
    public JSONObject getAd() {
        JSONObject ad = new JSONObject();
        try {
            ad.put("width", width);
            ad.put("height", height);
            // If adJson does not parse, width and height are already set but closeButton is
            // skipped.
            ad.put("json", new JSONObject(adJson));
            ad.put("closeButton",closeButton);
        } catch (JSONException e) { e.printStackTrace(); }
        return ad;
    }

    public void notifyBack(){
        final String javascript = "javascript:window.OnBack();";
        // Runs the page's OnBack through a javascript: URL on the calling thread, without the
        // handler that callJavascript uses.
        loadUrl(javascript);

    }

    @Override
    public String getAdType() {
        return "Interstitial";
    }
}
