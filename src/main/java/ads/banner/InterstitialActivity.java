/*
 * A full-screen activity that shows one interstitial ad described by its launching intent.
 * onCreate reads the ad type, size, ids and response, sets orientation from configuration, builds
 * an HTML or video web tag as the content view, and overlays a close button. It registers with
 * AdStats and with AdActivityRegistry, which can later call stopAd. Lifecycle, back presses and
 * script events are forwarded to whichever tag was built. onDestroy undoes both registrations.
 */
package ads.banner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;

import ads.sdk.util.ConfigLoader;
import ads.sdk.util.Logger;
import analytics.session.AdInitializer;
import app.webview.bridge.AdStats;
import app.overlay.OverlayFactory;
import app.ad.web.AdWebView;
import app.ad.web.InterstitialHtmlTag;
import app.ad.web.InterstitialVideoTag;

public class InterstitialActivity extends Activity implements AdHost
{
	String adType = null;
    String invh = null;
	String guid = null;
	String callbackId = null;
	String adapterName = "core";
	
	InterstitialHtmlTag htmlAd;
	InterstitialVideoTag videoAd;
	int adWidth;
	int adHeight;

	/**
	 * orientation comes from the intent, deviceOrientation from the current configuration, and
	 * currentOrientation is the last value passed to setOrientation, which the close button layout
	 * reads.
	 */
	int orientation = 0;

    int deviceOrientation = 0;
    int currentOrientation = 0;
    private boolean rewarded = false;
    private String rewardedCallbackServer = null;
    private OverlayFactory assets;

    /**
     * Expects Configuration orientation constants. Any other value is stored but requests no
     * change. The intent's default ActivityInfo portrait value equals
     * Configuration.ORIENTATION_PORTRAIT (both 1), so it maps to portrait.
     */
    private void setOrientation(int orientation) {
        currentOrientation = orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * The tag must be the content view before onInterstitialReady, and the close button is added
     * afterwards so it sits above the ad.
     */
    private void showVideo(final String appId, final String content, final HashMap<String, String> params) throws Exception {
        videoAd = new InterstitialVideoTag(this, adapterName, appId, adWidth, adHeight, content, guid, invh, rewarded, rewardedCallbackServer,
                new AdWebView.PageLoadListener()
                {
                    @Override
                    public void onPageLoaded(AdWebView view)
                    {
                        Logger.logTrace("MobfoxSDK", "dbg: ### <== InterstitialActivity calls callCallback(" + callbackId + ") for setHTML(video) ###");
                        AdStats.getInstance().invokeCallback(callbackId, null, "ok");
                    }
                });

        setContentView(videoAd);
        videoAd.onInterstitialReady();
        addCloseButton();
    }

    /**
     * Portrait puts the button bottom-right. In landscape, video puts it bottom-left and HTML
     * bottom-right. When setOrientation never ran, currentOrientation is 0 and the landscape rules
     * apply. Size 80 and margin 16 are raw pixels.
     */
    private void addCloseButton() {

        boolean isBottomBtn = adType.equals("video");
        int margin = 16;
        int size = 80;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        OverlayFactory.OverlayGravity gravity = OverlayFactory.OverlayGravity.GRAVITY_CENTER;

        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.setMargins(0,0,margin,margin);
        } else {
            if (isBottomBtn) {
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.setMargins(margin,0,0,margin);
            } else {
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                params.setMargins(0,0,margin,margin);
            }
        }

        ImageView closeBtn = assets.createOverlayView(this, OverlayFactory.OverlaySize.LARGE, gravity);
        closeBtn.setLayoutParams(params);
        addContentView(closeBtn, closeBtn.getLayoutParams());
    }


    public String getGuid()
    {
        return guid;
    }

    /**
     * Reapplied in onResume so the activity returns to full screen after coming back to the
     * foreground.
     */
    void setFullscreen()
  	{
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= 19) {
            // 19 or above api
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
  	}
  	
  	/**
  	 * super is not called, so back does not finish the activity; the tag decides how to react.
  	 */
  	@Override
  	public void onBackPressed()
  	{
        if (htmlAd != null) htmlAd.notifyBack();
        if (videoAd != null) videoAd.notifyBack();
  	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        assets = OverlayFactory.getInstance();

        AdInitializer.initialize(this);

		try {
			Intent intent = getIntent();

			// Without an ad response it returns before registering anywhere, leaving an empty
			// activity.
			if (intent == null || !intent.hasExtra("adResp")) {
				return;
			}

            orientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            deviceOrientation = this.getResources().getConfiguration().orientation;

            adType = intent.getStringExtra("adType");
			invh = intent.getStringExtra("invh");
			guid = intent.getStringExtra("guid");

			callbackId = intent.getStringExtra("adCbId");

			adWidth = intent.getIntExtra("adWidth", 320);
			adHeight = intent.getIntExtra("adHeight", 480);

			String adResp = intent.getStringExtra("adResp");

			adapterName = intent.getStringExtra("adapterName");
	        if (adapterName == null || adapterName.length() == 0)
	        	adapterName = "core";

            rewarded = intent.getBooleanExtra("adIsRewarded", false);
            rewardedCallbackServer = intent.getStringExtra("adRewardedCallbackServer");

			// The bridge's base URL is what the tag builders receive as their appId argument.
			String baseUrl = AdStats.findBridge(guid).getBaseUrl();


            setFullscreen();

            // orientation setting: 0 = requested orientation, 1 = device orientation, other = unchanged
            if (adType.equals("html")) {
                int orientationSetting = ConfigLoader.getInstance(this).getInterHtmlOrientation(this);
                switch (orientationSetting) {
                    case 0:
                        setOrientation(orientation);
                        break;
                    case 1:
                        setOrientation(deviceOrientation);
                        break;
                }
                showHtml(baseUrl, adResp, null);
            } else if (adType.equals("video")) {
                int orientationSetting = ConfigLoader.getInstance(this).getInterVideoOrientation(this);
                switch (orientationSetting) {
                    case 0:
                        setOrientation(orientation);
                        break;
                    case 1:
                        setOrientation(deviceOrientation);
                        break;
                }

                showVideo(baseUrl, adResp, null);
            }

            AdStats.registerActivity(this);
        } catch (Exception ex) {
			AdErrorCallbacks.ErrorListener listener = AdActivityRegistry.getInstance().getErrorListener();
			if (listener !=null) {
				listener.onError("MobfoxSDK" +  ex.getLocalizedMessage());
			}
			finish();
		}

        AdActivityRegistry.getInstance().register(this);
	}
	
	/**
	 * Pauses and destroys each tag, then leaves AdStats only if a guid was read, and always leaves
	 * the registry.
	 */
	@Override
	public void onDestroy()
	{
		if (videoAd != null)
		{
			videoAd.pauseVideo();
			videoAd.destroy();
		}
		
		if (htmlAd != null)
		{
			htmlAd.onPause();
			htmlAd.destroy();
		}

        if (guid != null) {
            AdStats.unregisterActivity(this);
        }

        AdActivityRegistry.getInstance().unregister(this);

		super.onDestroy();
	}
	
	/**
	 * Pauses video playback and the HTML view before the system pause.
	 */
	@Override
	public void onPause()
	{
		if (videoAd != null)
		{
			videoAd.pauseVideo();
		}
		
		if (htmlAd != null)
		{
			htmlAd.onPause();
		}
		
		super.onPause();
	}
	
	/**
	 * Restores full screen, then resumes whichever tag exists.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		setFullscreen();
		
		if (videoAd != null)
		{
			videoAd.resumeVideo();
		}

		if (htmlAd != null)
		{
			htmlAd.onResume();
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
    }
	
	private void showHtml(String appId, final String content, final HashMap<String, String> params) throws Exception
	{
		htmlAd = new InterstitialHtmlTag(this, adapterName, appId, guid, invh, content, adWidth, adHeight, true, params,
				new AdWebView.PageLoadListener()
				{
					@Override
					public void onPageLoaded(AdWebView view)
					{
						Logger.logTrace("MobfoxSDK", "dbg: ### <== InterstitialActivity calls callCallback(" + callbackId + ") for setHTML(html) ###");
						AdStats.getInstance().invokeCallback(callbackId, null, "ok");
					}
				});

		setContentView(htmlAd);
		htmlAd.onInterstitialReady();
        addCloseButton();
	}

	/**
	 * Closes the HTML ad if present, otherwise the video ad.
	 */
	public void closeAd()
	{
		if (htmlAd != null)
		{
			htmlAd.closeAd();
		} else if (videoAd != null)
		{
			videoAd.closeAd();
        }
	}
	
	/**
	 * Routes a script call to the active tag, HTML first.
	 */
	public void dispatchEvent(String appId, String content, String callbackId)
	{
		if (this.htmlAd != null)
	    {
			htmlAd.callJavascript(appId, content, callbackId);
	    }
		else if (this.videoAd != null)
	    {
			videoAd.callJavascript(appId, content, callbackId);
	    }
	}

    /**
     * Called through the registry's stopAll. It only affects video ads, which are told they have
     * finished.
     */
    @Override
    public void stopAd() {
        if (videoAd != null) videoAd.onFinished();
    }

}
