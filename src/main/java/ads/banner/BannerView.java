/*
 * A RelativeLayout that holds one banner ad, either an HTML tag or a video tag, and tracks its
 * progress in a stage counter. load checks connectivity and SDK setup, then initAndLoad
 * initializes the core, waits 200 ms and fetches the advertising id before loadWhenReady stores
 * request data and asks AdStats to load. AdStats answers through processResponse, which parses the
 * JSON and builds the matching tag, and reports page load or failure through invokeCallback with
 * the caller's callback id. showWhenLoaded and attachTo show the ad once it is both loaded and
 * placed in a container, and scheduleRefresh repeats the load cycle.
 */
package ads.banner;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ads.sdk.core.SdkCore;
import ads.sdk.util.Logger;
import ads.sdk.util.PrefsStore;
import ads.sdk.util.SdkPrefs;
import ads.sdk.util.SdkUtils;
import analytics.session.AdInitializer;
import analytics.session.AnalyticsManager;
import app.webview.bridge.AdStats;
import ads.sdk.core.util.common.DelayedTask;
import ads.sdk.core.util.common.DensityUtil;
import app.overlay.OverlayFactory;
import app.ad.web.AdWebView;
import app.ad.web.BannerHtmlTag;
import app.ad.web.BannerVideoTag;

public class BannerView extends RelativeLayout
{
	/**
	 * Overlay factory used only to build the watermark image added once the ad is shown.
	 */
	private OverlayFactory assets;
    private String guid = null;
    private String invh = null;
	private int adWidth = 0;
	private int adHeight = 0; 
	private Context context = null;
	private int appRefreshRate = -1;
	private float bannerFloorPrice = -1f;
	private String bannerAdapterName = "core";

	private ViewGroup container = null;

	private boolean video = false;
	/**
	 * Stage values: 1 after configure, 2 while loading, 3 once loaded, 4 once shown.
	 * showWhenLoaded and attachTo check 3 and 4 so that the ad is shown and the watermark added
	 * once per load.
	 */
	private int stage = 0;

	private BannerListener listener = null;
	/**
	 * Bound to the main looper, so every posted task touches views on the UI thread; destroy drops
	 * all pending tasks.
	 */
	private Handler handler;

	/**
	 * Holds the "ad" value of the last response. It is not cleared, so a later response without
	 * "ad" goes on with the earlier value.
	 */
	private String adJson;
	private Double adPrice;

	/**
	 * No-op listener that stands in when null is supplied, so callbacks can be made without a null
	 * check.
	 */
	private BannerListener emptyListener = new BannerListener()
	{
		public void onAdLoaded(BannerView ad) {}
		public void onAdLoadFailed(BannerView ad, String message) {}
		public void onAdShown(BannerView ad) {}
		public void onAdShowFailed(BannerView ad, String message) {}
		public void onAdClicked(BannerView ad) {}
		public void onAdClosed(BannerView ad) {}
	};
	private String extraData = null;
	public interface BannerListener
	{
		void onAdLoaded(BannerView ad);
		void onAdLoadFailed(BannerView ad, String message);
		void onAdShown(BannerView ad);
		void onAdShowFailed(BannerView ad, String message);
        void onAdClicked(BannerView ad);
        void onAdClosed(BannerView bannerView);
	}

    private BannerHtmlTag htmlAd = null;
    private BannerVideoTag videoAd = null;


	public BannerView(Context context, int adWidth, int adHeight, String invh, BannerListener listener)
	{
		super(context);

		this.context = context;
		assets = OverlayFactory.getInstance();
		
		bannerAdapterName = "core";
		container = null;
		video = false;
		this.listener = listener;
		appRefreshRate = -1;

	    htmlAd = null;
		videoAd = null;

		this.handler = new Handler(context.getMainLooper());

        this.invh = invh;
		// Random per-instance id, passed to each ad tag this banner creates.
		guid = UUID.randomUUID().toString();
        AdStats.registerBanner(this);
        AnalyticsManager.getInstance().startSession(context, invh, "banner");
        AdInitializer.initialize(context);
        AnalyticsManager.getInstance().addEvent("Banner constructor(2)", "banner", AnalyticsManager.getCallSite());
		// reusing is false here, so configure also sets the layout size.
		configure(context, adWidth, adHeight, invh, false, listener);
	}

	public int getAdHeight() {
		return adHeight;
	}

	public int getAdWidth() {
		return adWidth;
	}

	public int getAppRefreshRate() {
		return appRefreshRate;
	}

	public float getBannerFloorPrice() {
		return bannerFloorPrice;
	}

	public String getGuid() {
		return guid;
	}

	public String getInvh() {
		return invh;
	}

	public BannerListener getListener() {
		return listener;
	}

	public void setAppRefreshRate(int appRefreshRate) {
		this.appRefreshRate = appRefreshRate;
	}

	public void setBannerAdapterName(String bannerAdapterName) {
		this.bannerAdapterName = bannerAdapterName;
	}

	public void setBannerFloorPrice(float bannerFloorPrice) {
		this.bannerFloorPrice = bannerFloorPrice;
	}

	public void setListener(BannerListener listener) {
		if (listener != null)
			this.listener = listener;
		else
			this.listener = emptyListener;
	}

	/**
	 * Closes and removes any current ad of either kind before building the new one. removeAllViews
	 * also drops the watermark. If the tag cannot be built, the failure goes back through
	 * invokeCallback and nothing is added. Success is reported only when the page finishes
	 * loading.
	 */
	private void loadVideoBanner(String appId, final String content, final String callbackId)
	{
		if (videoAd != null) {
			removeAllViews();
			videoAd.closeAd();
			videoAd = null;
		}
		if (htmlAd != null) {
			removeAllViews();
			htmlAd.closeAd();
			htmlAd = null;
		}
		
		try {
			videoAd = new BannerVideoTag(context, bannerAdapterName, content, adWidth, adHeight, adJson, guid, invh, new AdWebView.PageLoadListener()
					{
						@Override
						public void onPageLoaded(AdWebView view)
						{
							Logger.logTrace("MobfoxSDK", "dbg: ### <== Banner calls callCallback for loadVideoBannerTag ###");
							AdStats.getInstance().invokeCallback(callbackId, null, "ok");
						}
					});
		}
		catch (Exception error)
		{
			// Some exceptions carry no message, so a fixed text keeps the callback's error
			// argument non-null.
			final String errMessage = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : "Unknown Error";
			Logger.logError("MobfoxSDK", "dbg: ### <== Banner calls callCallback for loadVideoBannerTag ###");
			AdStats.getInstance().invokeCallback(callbackId, errMessage, null);
			return;
		}

		addView(videoAd);
	}
	
	private void loadWhenReady()
	{
		// Logs only on entering the loading stage, not when a refresh repeats it.
		if (stage != 2)
			Logger.logWarning("MobfoxSDK", "dbg: Banner stage set to LOADING ### ");
		stage = 2;

		// Saves request parameters, ad space size, location and consent data in preferences before
		// handing the load to AdStats.
		PrefsStore.getInstance(context).storeAdRequestParams(context, bannerAdapterName);
		PrefsStore.getInstance(context).storeAdSpace(adWidth, adHeight, invh);
		PrefsStore.getInstance(context).storeLocation(context);
		PrefsStore.getInstance(context).storeGdpr(context);
        AnalyticsManager.getInstance().addEvent("entered loadWhenReady", "banner", AnalyticsManager.getCallSite());
		AdStats.getInstance().loadAd(context, this, listener);
	}

	private void addWatermark()
	{
		// Watermark goes bottom-left for video and bottom-right for HTML. The "watermark" tag lets
		// it be found among the children.
		ImageView watermark = assets.createOverlayView(context,
				OverlayFactory.OverlaySize.SMALL,
				video ? OverlayFactory.OverlayGravity.GRAVITY_BOTTOM_LEFT
						: OverlayFactory.OverlayGravity.GRAVITY_BOTTOM_RIGHT);
		watermark.setTag("watermark");
		addView(watermark);
	}

	private void initAndLoad()
	{
		// Marks loading right away, before the asynchronous init below completes.
		stage = 2;

		Logger.logWarning("MobfoxSDK", "dbg: Banner stage set to LOADING ### ");

		SdkCore.getInstance(context).initialize(context, "BannerLoad", new SdkCore.InitListener()
				{
					@Override
					public void onInitResult(final String message)
					{
						if (message != null) {
							Logger.logDebug("MobfoxSDK", "dbg: ### banner load when ready error: " + message);
						} else {
							Logger.logDebug("MobfoxSDK", "dbg: ### banner load when ready ###");
						}
						
						// A non-null message means init failed. The listener gets onAdLoadFailed
						// with a null ad and loading stops.
						if (message != null)
						{
							if (listener != null) {
								listener.onAdLoadFailed(null, message);
							}
							return;
						}

						// After 200 ms, requests the advertising id. The returned id and tracking
						// flag are ignored; only the callback's arrival starts loadWhenReady.
						handler.postDelayed(new DelayedTask(context)
								{
									@Override
									public void execute()
									{
										Logger.logWarning("MobfoxSDK", "dbg: ### Init loading banner... ###");
										SdkPrefs.getInstance(context).getAdvertisingId(context, true, new SdkPrefs.AdIdCallback()
												{
													@Override
													public void onAdvertisingId(final String id, final boolean _limitAdTracking)
													{
														Logger.logWarning("MobfoxSDK", "dbg: ### Loading banner ###");
														loadWhenReady();
													}
												});
									}
								}, 200);
					}
				});
	}
	
	/**
	 * Checks network first, then SDK initialization. Each failure reports onAdLoadFailed with a
	 * null ad and returns without changing stage.
	 */
	public void load()
	{
		if (!SdkUtils.isNetworkAvailable(context)) {
	        if (listener != null) {
	            listener.onAdLoadFailed(null, "No internet connection");
	        }
	        return;
	    }

		if (!SdkCore.isInitialized()) {
	        if (listener != null) {
	            listener.onAdLoadFailed(null, "Mobfox SDK not initialized");
	        }
	        return;
	    }

		initAndLoad();
	}

	/**
	 * Width and height are in dp and converted for the layout params, while adWidth and adHeight
	 * keep the dp values. A non-null listener argument replaces the current one. A null argument
	 * keeps the current one, or installs emptyListener if there is none.
	 */
	private void configure(Context context, int width, int height, String invh, boolean reusing, BannerListener listener)
	{
		if (!reusing) {
			setLayoutParams(new RelativeLayout.LayoutParams(DensityUtil.dpToPx(width, context), DensityUtil.dpToPx(height, context)));
		}

		adWidth = width;
		adHeight = height;
		this.context = context;

		if (listener != null)
			this.listener = listener;
		else if (this.listener == null)
			this.listener = emptyListener;
		stage = 1;
		Logger.logWarning("MobfoxSDK", "dbg: Banner stage set to CREATED ### ");
	}

	/**
	 * Mirror of loadVideoBanner for HTML content: clears any current ad, builds the tag, and
	 * reports page load or construction failure through the callback id.
	 */
	private void loadHtmlBanner(String appId, final String content, final String callbackId)
	{
        if (htmlAd != null) {
			removeAllViews();
			htmlAd.closeAd();
			htmlAd = null;
	    }
		if (videoAd != null) {
			removeAllViews();
			videoAd.closeAd();
			videoAd = null;
		}
		
		try {
			htmlAd = new BannerHtmlTag(context, bannerAdapterName, adWidth, adHeight, content, guid, invh, new AdWebView.PageLoadListener()
					{
						@Override
						public void onPageLoaded(AdWebView view)
						{
							Logger.logTrace("MobfoxSDK", "dbg: ### <== Banner calls callCallback for loadHtmlBannerTag ###");
							AdStats.getInstance().invokeCallback(callbackId, null, "ok");
						}
					});
		}
		catch (Exception error)
		{
			final String errorMsg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : "Unknown Error";
			Logger.logError("MobfoxSDK", "dbg: ### <== Banner calls callCallback for loadHtmlBannerTag ###");
			AdStats.getInstance().invokeCallback(callbackId, errorMsg, null);
			return;
		}

		addView(htmlAd);
	}
	
	/**
	 * Records the loaded stage. If the banner has no container yet it stops here, and attachTo
	 * shows the ad later. Otherwise it shows on the UI thread and moves to stage 4 only once.
	 */
	public void showWhenLoaded()
	{
		stage = 3;
		Logger.logWarning("MobfoxSDK", "dbg: Banner stage set to LOADED ### ");

		if (container == null)
			return;
		final BannerView banner = this;
		handler.post(new DelayedTask(context)
				{
					@Override
					public void execute()
					{
						AdStats.getInstance().showAd(context, banner, extraData, listener);
						if (stage != 4) {
							stage = 4;
							Logger.logWarning("MobfoxSDK", "dbg: Banner stage set to SHOWN ### ");
							addWatermark();
						}
					}
				});
	}

	/**
	 * delay is in seconds, so 30 posts the reload after 30000 ms, and 0 disables refresh. If the
	 * AdStats bridge is ready, only loadWhenReady is repeated; otherwise the full init path runs
	 * again.
	 */
	public void scheduleRefresh(final int delay)
	{
		Logger.logTrace("MobfoxSDK", "dbg: ### trigger refresh in " + delay);
		if (delay == 0)
			return;

		handler.postDelayed(new DelayedTask(context)
				{
					@Override
					public void execute()
					{
						if (AdStats.isBridgeReady()) {
							loadWhenReady();
						} else {
							initAndLoad();
						}
					}
				}, delay * 1000);
	}

	/**
	 * Parsing runs on the UI thread because it ends in view changes. A "type" equal to "video", in
	 * any case, picks the video path. There "ad" may be any JSON value, while the HTML path needs
	 * an object, and a non-object makes getJSONObject throw, which is reported through the
	 * callback.
	 */
	public void processResponse(final String appId, final String content, final String response, final String callbackId)
	{
		handler.post(new DelayedTask(context)
				{
					@Override
					public void execute()
					{
						try
						{
							JSONObject json = new JSONObject(response);

							AnalyticsManager.getInstance().applySettings(response);

							boolean isVideo = false;
							if (json.has("type"))
							{
								String type = json.getString("type");

								if (type != null && type.equalsIgnoreCase("video"))
									isVideo = true;
							}

							video = isVideo;

							if (isVideo)
							{
								if (json.has("ad"))
								{
									Object obj = json.get("ad");
									adJson = obj.toString();
								}

								// With no current or earlier ad data, nothing is loaded and no
								// callback is made.
								if (adJson != null) {

									adPrice = SdkUtils.getCpm(json);

									AnalyticsManager.getInstance().addEvent("onMobFoxAdLoaded(Video)", "banner", AnalyticsManager.getCallSite());

									// json is safe to use
									loadVideoBanner(appId, content, callbackId);
								}
							}
							else
							{
								if (json.has("ad"))
								{
									JSONObject ad = json.getJSONObject("ad");
									adJson = ad.toString();
								}

								if (adJson != null) {

									adPrice = SdkUtils.getCpm(json);

									AnalyticsManager.getInstance().addEvent("onMobFoxAdLoaded", "banner", AnalyticsManager.getCallSite());

                                    // json is safe to use
									loadHtmlBanner(appId, content, callbackId);
								}
							}
						} catch (JSONException jex)
						{
							// Malformed JSON or a wrongly typed "ad" is returned to the caller as
							// an error through the callback id.
							final String errorMsg = jex.getLocalizedMessage() != null ? jex.getLocalizedMessage() : "Unknown Error";
							Logger.logError("MobfoxSDK", "dbg: ### <== Banner calls callCallback for setHTML ###");
							AdStats.getInstance().invokeCallback(callbackId, errorMsg, null);
						}


					}
				});
	}

	/**
	 * Drops pending tasks first, then closes whichever ad exists, checking HTML before video. Off
	 * the main thread the close is posted after the clear, so it still runs.
	 */
	public void destroy()
	{

				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}

				if (htmlAd != null) {
                    // Add a check to effectively call methods in the UI/main thread
                    if (Thread.currentThread() == handler.getLooper().getThread()) {
                        htmlAd.closeAd();
                        htmlAd = null;
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                htmlAd.closeAd();
                                htmlAd = null;
                            }
                        });
                    }
                } else if (videoAd != null) {
                    // Add a check to effectively call methods in the UI/main thread
                    if (Thread.currentThread() == handler.getLooper().getThread()) {
                        videoAd.closeAd();
                        videoAd = null;
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                videoAd.closeAd();
                                videoAd = null;
                            }
                        });
                    }
                }

	}

	/**
	 * Forwards a script call to the current tag, HTML first. It does nothing if no ad is loaded.
	 */
	public void dispatchEvent(final String appId, final String content, final String callbackId)
	{
			if (htmlAd != null)
			{
				htmlAd.callJavascript(appId, content, callbackId);
			} else if (videoAd != null)
			{
				videoAd.callJavascript(appId, content, callbackId);
			}
	}

	/**
	 * Refuses to attach before SDK initialization. It takes the banner out of a different previous
	 * container and adds it to the new one. If the ad is already loaded but not shown, it shows it
	 * now. Attaching to a container that already holds the banner changes nothing beyond storing
	 * it.
	 */
	public void attachTo(ViewGroup newContainer)
	{
		if (!SdkCore.isInitialized()) {
	        if (listener != null) {
	            listener.onAdLoadFailed(null, "Mobfox SDK not initialized");
	        }
	        return;
	    }

		if (container != null && container != newContainer)
		{
			int idx = container.indexOfChild(this);
			if (idx != -1)
				container.removeViewAt(idx);
		}
		container = newContainer;
		if (container.indexOfChild(this) == -1)
		{
			newContainer.addView(this);

			if (stage == 3)
			{
				AdStats.getInstance().showAd(context, this, extraData, listener);
				stage = 4;
				addWatermark();
				Logger.logWarning("MobfoxSDK", "dbg: Banner stage set to SHOWN ### ");
			}
		}
	}

	/**
	 * Passed unchanged to AdStats.showAd whenever the ad is shown.
	 */
	public void setExtraData(String json)
	{
		extraData = json;
	}

}
