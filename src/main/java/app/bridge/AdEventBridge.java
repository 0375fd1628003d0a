/*
 * Exposes methods that page JavaScript calls through the WebView interface and relays each to an
 * AdWebView, doing nothing when that listener is null. The pairings do not follow the names:
 * onSuccess triggers onDismissed, onComplete triggers onShown and onFinished triggers onLoaded.
 */
package app.bridge;

import android.webkit.JavascriptInterface;
import app.ad.web.AdWebView;

public class AdEventBridge {

    /**
     * Package-private, set only in the constructor, and may be null.
     */
    AdWebView listener;

    public AdEventBridge(AdWebView l) {
        listener = l;
    }

    @JavascriptInterface
    public void onClick(String url) {

        if (listener!=null) {
            listener.onMessage(url);
        }
    }

    @JavascriptInterface
    public void onFail(String msg) {

        if (listener!=null) {
            listener.onEvent(msg);
        }
    }

    @JavascriptInterface
    public void onSuccess() {
        if (listener!=null) {
            listener.onDismissed();
        }
    }

    @JavascriptInterface
    public void onClose() {
        if (listener!=null) {
            listener.close();
        }
    }


    @JavascriptInterface
    public void onComplete() {
        if (listener!=null) {
            listener.onShown();
        }
    }


    @JavascriptInterface
    public void onFinished() {
        if (listener!=null) {
            listener.onLoaded();
        }
    }

}
