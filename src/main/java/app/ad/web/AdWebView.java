/*
 * Base view for ads that render an HTML string in a WebView sized to the requested width and
 * height. The constructor starts an analytics session and stores its arguments. It then calls
 * initLayout, which applies layout params, settings, script bridges and clients and loads the
 * HTML, so all of this runs before any subclass constructor body. The shared clicked flag, set by
 * touches, gates click reporting here and in PopupClickClient, and pageLoaded makes the listener
 * fire once. Subclasses supply the ad type and the ad JSON.
 */
package app.ad.web;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.bridge.AndroidJsBridge;
import app.bridge.ControllerCallBridge;
import app.bridge.StorageBridge;
import app.bridge.SystemBridge;
import app.webview.bridge.AdStats;
import app.ads.sdk.core.ui.DensityUtil;
import analytics.session.AdInitializer;
import analytics.session.AnalyticsManager;

import org.json.JSONObject;

public abstract class AdWebView extends WebView {
    /**
     * Set on the first onPageFinished and never cleared, so a later loadHtml does not notify the
     * listener again.
     */
    boolean pageLoaded;
    /**
     * Set by any touch on the view and cleared only by PopupClickClient, so after one touch every
     * later navigation here is reported as a click.
     */
    boolean clicked = false;
    String html;
    Context context;
    int width;
    int height;
    String baseUrl;
    String placementId;
    PageLoadListener listener;
    Handler handler;

    public AdWebView(Context context, int width, int height, String html,final String placementId, String baseUrl, PageLoadListener listener) throws Exception {
        super(context);
        AnalyticsManager.getInstance().startSession(context, baseUrl, null);
        AdInitializer.initialize(context);
        pageLoaded = false;
        this.placementId = placementId;
        this.html = html;
        this.baseUrl = baseUrl;
        this.context = context;
        this.width = width;
        this.height = height;
        // Main-looper handler that subclasses use to run script calls and closing on the UI
        // thread.
        this.handler = new Handler(this.context.getMainLooper());
        this.listener = listener;
        // Must stay last: initLayout reads context, size, html and placementId, so they are
        // assigned first.
        initLayout();
    }

    private void setWebViewSettings(final AdWebView adWebView) {
        adWebView.setBackgroundColor(Color.TRANSPARENT);

        // setWebContentsDebuggingEnabled is static and affects every WebView in the process; here
        // it is turned on only for debuggable builds on API 19 and up.
        if (Build.VERSION.SDK_INT >= 19 && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        adWebView.getSettings().setJavaScriptEnabled(true);
        adWebView.getSettings().setAppCacheEnabled(true);
        adWebView.getSettings().setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT >= 21) {
            adWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= 17) {
            adWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Multiple windows are enabled only up to API 19, matching ChromeClient.onCreateWindow,
        // which handles popups only on those versions.
        if (Build.VERSION.SDK_INT <= 19) {
            adWebView.getSettings().setSupportMultipleWindows(true);
        }
        addJavascriptInterface(new AndroidJsBridge(this), "Android");
        // getAdType runs before the subclass constructor body, so overrides must not read subclass
        // fields; the shown overrides return constants.
        addJavascriptInterface(new ControllerCallBridge(context, placementId, this.getAdType()), "MFXController");
        addJavascriptInterface(new SystemBridge(context), "MFXSystem");
        addJavascriptInterface(new StorageBridge(context), "MFXStorage");

        adWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // onPageFinished may fire more than once for one load, and the flag limits the
                // listener to the first call.
                if (adWebView.pageLoaded) return;
                adWebView.pageLoaded = true;
                if (listener != null)
                    listener.onPageLoaded(adWebView);

            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only navigations after a user touch are reported as clicks
                if (!adWebView.clicked) return true;
                AdStats.trackEvent(AdWebView.this.context, placementId, AdWebView.this.getAdType() + "Listener.Clicked", "url", url);
                // Returning true keeps every URL out of this view, so the ad page never navigates
                // away whether or not the click is reported.
                return true;
            }



        });

        adWebView.setWebChromeClient(new ChromeClient(this, adWebView));
        adWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                adWebView.clicked = true;
                // Returning false leaves the event to the WebView, so scrolling and link taps
                // still work.
                return false;
            }
        });

        // Loading starts inside the base constructor, before subclasses add their own bridges.
        loadHtml(html);
    }

    public abstract void close();

    public abstract void onMessage(String actionURL);

    public abstract void onShown();

    public abstract void onEvent(String event);

    public abstract void onLoaded();

    public abstract void onDismissed();

    public abstract JSONObject getAd();

    public abstract String getAdType();



    protected void initLayout() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DensityUtil.toPx(this.width, context), DensityUtil.toPx(this.height, context));
        this.setLayoutParams(layoutParams);
        setWebViewSettings(this);
    }

    public void loadHtml(String html) {
        this.html = html;
        // A null argument stays null in the field but is replaced by an empty page for loading.
        if (html == null) html = "<html><body></body></html";
        // The page is sent as base64 of getBytes in the default charset; NO_PADDING drops trailing
        // '=' signs, so 5 bytes give 7 characters instead of 8.
        String encoded = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
        loadData(encoded, "text/html", "base64");
    }

    /**
     * Called with the view on its first finished page load.
     */
    public interface PageLoadListener {
        public void onPageLoaded(AdWebView adView);
    }
}
