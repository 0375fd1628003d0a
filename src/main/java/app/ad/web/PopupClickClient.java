/*
 * Watches the hidden popup WebView that ChromeClient creates and reports its first page start
 * after a touch as a click.
 */
package app.ad.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webview.bridge.AdStats;

class PopupClickClient extends WebViewClient {
    final ChromeClient chromeClient;
    PopupClickClient(ChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Clearing the flag keeps redirects in the same popup from being reported again until the
        // next touch; the event name is the ad type plus "Listener.Clicked".
        if (chromeClient.adView.clicked) {
            AdStats.trackEvent(chromeClient.owner.context, chromeClient.owner.placementId, chromeClient.owner.getAdType() + "Listener.Clicked", "url", url);
            chromeClient.adView.clicked = false;
        }
        super.onPageStarted(view, url, favicon);
    }
}
