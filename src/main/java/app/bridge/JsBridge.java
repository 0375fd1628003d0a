/*
 * JavaScript interface that forwards page requests to a JsBridgeController and rewrites video URLs
 * through ProxyCacheManager. getResponse and require return the controller's answer, or an empty
 * string when there is no controller. request, requestJSON and MFTimeout are dropped in that case.
 * log passes messages to Logger.logDebug, which writes nothing.
 */
package app.bridge;

import ads.sdk.util.Logger;
import android.content.Context;
import android.webkit.JavascriptInterface;
import app.webview.bridge.JsBridgeController;
import video.proxy.cache.ProxyCacheManager;

public class JsBridge {
    /**
     * Null when the constructor receives null; each method that uses it checks it first.
     */
    private JsBridgeController listener = null;
    private ProxyCacheManager videoCache;

    public JsBridge(Context context, JsBridgeController l) {
        listener = l;
        // Obtains the cache once per bridge through getInstance with the given context.
        videoCache = ProxyCacheManager.getInstance(context);
    }

    @JavascriptInterface
    public String getResponse(String method_) {
        String method = method_;
        if (listener!=null) {
            return listener.getValue(method);
        }
        return "";
    }

    @JavascriptInterface
    public void request(String url_, String method_, String body_, String headers_) {
        String url = url_;
        String method = method_;
        String body = body_;
        String headers = headers_;

        if (listener!=null) {
            listener.request2(url, method, body, headers);
        }
    }

    @JavascriptInterface
    public void requestJSON(String url_, String method_, String body_, String headers_) {
        String url = url_;
        String method = method_;
        String body = body_;
        String headers = headers_;

        if (listener!=null) {
            listener.requestJson(url, method, body, headers);
        }
    }

    @JavascriptInterface
    public String require(String method_) {
        String method = method_;
        if (listener!=null) {
            return listener.requireSync(method);
        }
        else {
            return "";
        }
    }

    /**
     * Hands the callback name and delay to the controller's invokeCallbackLater.
     */
    @JavascriptInterface
    public void MFTimeout(String method_, int time_) {
        String method = method_;
        int time = time_;
        if (listener!=null) {
            listener.invokeCallbackLater(method, time );
        }
    }

    @JavascriptInterface
    public void log(String msg) {
        Logger.logDebug("MobfoxSDK", msg);
    }

    /**
     * Passes false as the second argument of toProxyUrl, and returns the URL unchanged when no
     * cache instance was obtained.
     */
    @JavascriptInterface
    public String cacheVideoURL (String url_) {
        String url = url_;
        if (videoCache!=null) {
            String proxyUrl = videoCache.toProxyUrl(url, false);
            return proxyUrl;
        }
        return url;
    }
}
