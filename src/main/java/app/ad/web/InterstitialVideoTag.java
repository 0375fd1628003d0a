/*
 * Full-screen video ad hosted in an Activity. It keeps a VAST list, adds an AdEventBridge script
 * interface, and stores request, size, version flag and extra JSON in preferences. Script calls,
 * closing and video pause or resume go through the main-looper handler. A finished flag set by
 * onFinished stops resumeVideo from restarting playback, and the back key is forwarded to the
 * page's OnBack function.
 */
package app.ad.web;

import android.app.Activity;

import app.bridge.AdEventBridge;
import app.webview.bridge.AdStats;
import app.ads.sdk.core.ui.DelayedTask;
import ads.sdk.util.Logger;
import ads.sdk.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialVideoTag extends AdWebView {

    String vastXml;
    Activity activity;
    /**
     * Boxed flag read by resumeVideo; once it is true it is never cleared.
     */
    Boolean finished = false;

    public InterstitialVideoTag(final Activity activity, String requestParams, String html, int width, int height, String vastXml, String pubId, String baseURL, boolean sdkVersionTwo, String jsonObj, PageLoadListener listener) throws Exception {
        super(activity, width, height, html, pubId, baseURL, listener);

        this.activity = activity;
        this.vastXml = vastXml;
        addJavascriptInterface(new AdEventBridge(this), "mobfox");
        PrefsStore.getInstance(context).storeAdRequestParams(context, requestParams);
        // Unlike the other tags, this one stores the caller's version flag and extra JSON.
        PrefsStore.getInstance(context).storeRewardedParams(width, height, baseURL, sdkVersionTwo, jsonObj);
        PrefsStore.getInstance(context).storeGdpr(context);
    }

    public void callJavascript(String functionName, String params, String callback) {

        String javascriptFormat = "%s(%s)";
        final String javascript = String.format(javascriptFormat, functionName, params);
        Logger.logTrace("MobfoxSDK", "dbg: ### ==> InterstitialVideoTag calls " + javascript);
        // The script runs at once on the main looper, otherwise it is posted; either way the
        // callback is reported "ok" without waiting for the script.
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            evaluateJavascript(javascript, null);
            if (callback != null) {
                Logger.logTrace("MobfoxSDK", "dbg: ### <== InterstitialVideoTag calls callCallback for " + functionName + " ###");
                AdStats.getTracker().reportCallback(callback, null, "ok");
            }
        } else {
            final InterstitialVideoTag self = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    self.evaluateJavascript(javascript, null);
                    if (callback != null) {
                        Logger.logTrace("MobfoxSDK", "dbg: ### <== InterstitialVideoTag calls callCallback for " + functionName + " ###");
                        AdStats.getTracker().reportCallback(callback, null, "ok");
                    }
                }
            });
        }
    }

    @Override
    public void close() {
        // Always queued, so the Activity finishes in a later turn of the main loop.
        handler.post(new DelayedTask(context) {
            @Override
            public void execute() {
                InterstitialVideoTag.this.activity.finish();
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
        close();
    }

    @Override
    public JSONObject getAd() {
        JSONObject ad = new JSONObject();
        try {
            // Only the VAST list is returned; if vastXml is not JSON array text, the object is
            // empty.
            ad.put("vastArray", new JSONArray(vastXml));
        } catch (JSONException e) { e.printStackTrace(); }
        return ad;
    }

    @Override
    public String getAdType() {
        return "Interstitial";
    }

    public void notifyBack(){
        final String javascript = "javascript:window.OnBack();";
        // Calls the page's OnBack directly on the calling thread, not through the handler.
        loadUrl(javascript);
    }

    public void onFinished() {
        // Once this is set, resumeVideo only logs and leaves the video stopped.
        finished = true;
        Logger.logDebug("MobfoxSDK", "onInterstitialFinished");
    }

    public void pauseVideo() {
        // The WebView is paused at once on the calling thread; the page's pause function runs
        // afterwards through the handler, and only if the page defines it.
        onPause();
        final InterstitialVideoTag self = this;
        handler.post(new DelayedTask(context) {
            @Override
            public void execute() {
                self.loadUrl("javascript:if(window.pause) window.pause();");
            }
        });
    }

    public void resumeVideo() {
        Logger.logDebug("MobfoxSDK", "onResumeVideo");
        // Resume runs in the reverse order of pause: the page's resume goes first, then the
        // WebView itself resumes, both on the main looper.
        if (!finished) {
            final InterstitialVideoTag self = this;
            handler.post(new DelayedTask(context) {
                @Override
                public void execute() {
                    self.loadUrl("javascript:if(window.resume) window.resume();");
                    self.onResume();
                }
            });
        } else Logger.logDebug("MobfoxSDK", "Interstitial Ad finished, not resuming video playback");
    }
}
