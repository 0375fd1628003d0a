/*
 * Chrome client for ad views that blocks script dialogs. On API 19 and below, it turns
 * user-initiated popup windows into hidden WebViews whose first page load PopupClickClient reports
 * as a click. It holds two view references, and AdWebView passes the same object for both.
 */
package app.ad.web;

import android.os.Build;
import android.os.Message;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ChromeClient extends WebChromeClient {
    final AdWebView adView;
    final AdWebView owner;
    ChromeClient(AdWebView adWebView, AdWebView owner) {
        // owner takes the first argument and adView the second; AdWebView passes the same view for
        // both.
        this.owner = adWebView;
        this.adView = owner;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (Build.VERSION.SDK_INT <= 19 && !isDialog && isUserGesture) {
            // The popup WebView is never added to a layout; it exists only so that its page start
            // can be observed.
            WebView newWebView = new WebView(owner.context);
            newWebView.setWebViewClient(new PopupClickClient(this));
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            // Sending the message hands the new view back to the opener's WebView, and returning
            // true confirms that a window was made.
            resultMsg.sendToTarget();
            return true;
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Cancelling without a dialog gives confirm false and prompt null, so pages cannot show
        // dialogs over the ad.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        result.cancel();
        return true;
    }
}
