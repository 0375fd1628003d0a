/*
 * Banner ad that shows an HTML tag. Beyond the base view, it adds an AdEventBridge script
 * interface and stores the request parameters, the fitted ad space and consent data in
 * preferences. Script calls run on the main looper. getAd describes the banner's size and options
 * to scripts, the lifecycle callbacks do nothing, and closeAd destroys the view.
 */
package app.ad.web;

import android.content.Context;
import android.graphics.Point;

import app.bridge.AdEventBridge;
import app.webview.bridge.AdStats;
import app.ads.sdk.core.ui.SizeUtil;
import ads.sdk.util.Logger;
import ads.sdk.util.PrefsStore;
import ads.sdk.util.SdkPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerHtmlTag extends AdWebView {
    /**
     * Read only by getAd; when it is null the "json" key is left out.
     */
    private String adJson;
    public BannerHtmlTag(Context pContext, String requestParams, int width, int height, String html, String pubid, String baseURL, PageLoadListener mListener) throws Exception {
        super(pContext, width, height,html, pubid, baseURL, mListener);
        SdkPrefs.getInstance(pContext);
        // Added after the base constructor has already begun loading the page.
        addJavascriptInterface(new AdEventBridge(this), "mobfox");
        this.html = html;
        setDefaultParams(requestParams);
    }

    public void callJavascript(String functionName, String params, String callback) {

        String javascriptFormat = "%s(%s)";
        // With functionName "show" and params {"a":1} the script is show({"a":1}), so params must
        // already be valid script text.
        final String javascript = String.format(javascriptFormat, functionName, params);

        // On the main looper thread the script runs at once; from any other thread it is posted,
        // because WebView calls belong on its UI thread.
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            evaluateJavascript(javascript, null);
            if (callback != null) {
                // The callback is reported "ok" as soon as evaluation is requested, without
                // waiting for a script result.
                AdStats.getTracker().reportCallback(callback, null, "ok");
            }
        } else {
            final BannerHtmlTag self = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    self.evaluateJavascript(javascript, null);
                    if (callback != null) {
                        Logger.logTrace("MobfoxSDK", "dbg: ### <== BannerHtmlTag calls callCallback for " + functionName + " ###");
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
        // Unlike the interstitial tags, closing a banner destroys the WebView itself, so it cannot
        // be used afterwards.
        destroy();
    }

    @Override
    public JSONObject getAd() {
        JSONObject ad = new JSONObject();
        try {
            ad.put("width", width);
            ad.put("height", height);
            if (adJson != null) ad.put("json", new JSONObject(adJson));
            // Banners always report no close button.
            ad.put("closeButton",false);
        } catch (JSONException e) { e.printStackTrace(); }
        return ad;
    }

    @Override
    public String getAdType() {
        return "Banner";
    }

    void setDefaultParams(String adRequestParams) {
        // The requested size is fitted by SizeUtil before it is stored as the ad space together
        // with baseUrl.
        Point adSpace = SizeUtil.fitToSize(new Point(width, height), false);
        PrefsStore.getInstance(context).storeAdRequestParams(context, adRequestParams);
        PrefsStore.getInstance(context).storeAdSpace(adSpace.x, adSpace.y, baseUrl);
        PrefsStore.getInstance(context).storeGdpr(context);
    }

}
