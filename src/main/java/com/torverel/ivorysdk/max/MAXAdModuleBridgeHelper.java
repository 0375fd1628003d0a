/*
 * Connects the core ad module to the AppLovin MAX mediation SDK on Android, turning its abstract
 * load, show, hide and unload calls for banners, interstitials and rewarded videos into MAX ad
 * objects wrapped in MAX*Reference holders. LoadConfig must run before Initialize, because
 * Initialize and FinishSDKInitialization read the mute, location and background fields it fills.
 * Initialize sends consent state and ad tokens to MAX and partner SDKs, then starts MAX, either at
 * once or after token renewal completes. Typed callbacks from the reference holders reach the base
 * class through the final forwarders, and every ad object reports paid revenue back through
 * onAdRevenuePaid.
 */
package com.torverel.ivorysdk.max;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;
import com.inmobi.sdk.InMobiSdk;
import com.torverel.ivorysdk.core.AdModuleBridgeHelper;
import com.torverel.ivorysdk.core.BannerReference;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.Ivory_Java.ConsentCategory;
import com.torverel.ivorysdk.core.Ivory_Java.ConsentStatus;
import com.torverel.ivorysdk.core.Ivory_Java.ConsentUIType;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.mobilefuse.sdk.MobileFuseTargetingData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the revenue listener on every banner, interstitial and rewarded ad it
 * creates, so all paid impressions arrive at onAdRevenuePaid.
 */
public class MAXAdModuleBridgeHelper extends AdModuleBridgeHelper implements MaxAdRevenueListener {

    /**
     * Each component must lie in 0..1, since nothing clamps or masks the shifted bytes; +0.5f
     * rounds to nearest. Example: a=1, r=0.5, g=0, b=1 gives 255<<24 | 128<<16 | 0<<8 | 255, which
     * is 0xFF8000FF.
     */
    public static int ARGBtoColorInt(float a, float r, float g, float b) {
        return (int)(a*255+0.5f) << 24 | (int)(r*255+0.5f) << 16 | (int)(g*255+0.5f) << 8 | (int)(b*255+0.5f);
    }

    /**
     * Read by Initialize when it configures the SDK, so a mute_audio value loaded after Initialize
     * has no effect on that SDK setup.
     */
    private boolean _muteAudio = true;

    /**
     * Used both for MAX location collection in Initialize and for the APS geolocation switch in
     * FinishSDKInitialization.
     */
    private boolean _locationCollection = false;

    /**
     * Opaque white doubles as the "not configured" marker: LoadBanner only applies a background
     * when the value differs, so a configured colour of exactly opaque white leaves the view's
     * default background.
     */
    private int _backgroundColor = 0xFFFFFFFF;

    /**
     * Every banner request made through the base class is served by a single MAX-backed instance
     * that receives all bidder arrays unchanged.
     */
    @Override
    protected BannerAdInstance CreateBannerAdInstance(@NonNull String unitId, float width, float height, String[] bidderNames, float[] bidderPrices, float[] bidderFloorPrices, String[] bidderSizes, String[] bidderIDs) {
        return new SingleBannerAdInstance(this, unitId, width, height, bidderNames, bidderPrices, bidderFloorPrices, bidderSizes, bidderIDs);
    }

    /**
     * Runs from the MAX init callback. If there is no live activity it returns before marking
     * AppLovin initialized and before OnInitializedNative, so the base class is never told
     * initialization finished.
     */
    private void FinishSDKInitialization() {
        Activity mainActivity = PlatformHelper.Instance.GetActivity();
        if (mainActivity == null || mainActivity.isFinishing()) {
            return;
        }

        mainActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(@NonNull Activity activity) {}
            @Override
            public void onActivityResumed(@NonNull Activity activity) {}
            @Override
            public void onActivityPaused(@NonNull Activity activity) {}
            @Override
            public void onActivityStopped(@NonNull Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {}
        });

        // APS SDK Initialization
        if (AdModuleBridgeHelper.TrySettingAdNetworkInitialized("AmazonPublisherServices")) {
            String apsMetaDataKey = "APSApplicationId";
            String apsAppId = null;

            try {
                // The APS application id comes from the app manifest meta-data; a missing key
                // leaves apsAppId null and APS is skipped rather than failing.
                ApplicationInfo ai = mainActivity.getPackageManager().getApplicationInfo(mainActivity.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle appBundle = ai.metaData;
                Object tempApsAppId = appBundle.get(apsMetaDataKey);
                if (tempApsAppId != null) {
                    apsAppId = tempApsAppId.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // APS is registered for MAX mediation with MRAID 1.0 to 3.0 and a custom MRAID policy;
            // geolocation is enabled only when location_collection was set in config.
            if (apsAppId != null && !apsAppId.isEmpty()) {
                AdRegistration.getInstance(apsAppId, mainActivity.getApplicationContext());
                AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
                AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
                if (_locationCollection) {
                    AdRegistration.useGeoLocation(true);
                }
            }
        }

        AdModuleBridgeHelper.TrySettingAdNetworkInitialized("AppLovin");

        // Signals the base class last, after both networks are marked initialized.
        OnInitializedNative();
    }

    /**
     * Pushes the current ATS and ID5 tokens to InMobi as a unified-id JSON and the ATS token to
     * MobileFuse. Each InMobi key name comes from remote config, and an empty remote value falls
     * back to the built-in key name. Called at startup and again on every token change.
     */
    private void UpdateAdTokens() {
        Ivory_Java Ivory = Ivory_Java.Instance;
        try {
            JSONObject unifiedId = new JSONObject();
            String inmobiLiveRampKey = Ivory.RemoteConfigs.GetStringValue("inmobi_liveramp_key");
            unifiedId.put(inmobiLiveRampKey.isEmpty() ? "live Ramp" : inmobiLiveRampKey, Ivory.AdTokens.GetAdToken("ATS"));
            String inmobiID5Key = Ivory.RemoteConfigs.GetStringValue("inmobi_id5_key");
            unifiedId.put(inmobiID5Key.isEmpty() ? "id5" : inmobiID5Key, Ivory.AdTokens.GetAdToken("ID5"));
            InMobiSdk.setPublisherProvidedUnifiedId(unifiedId);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        MobileFuseTargetingData.setLiveRampEnvelope(Ivory.AdTokens.GetAdToken("ATS"));
    }

    @Override
    protected boolean Initialize(@NonNull Activity mainActivity, @NonNull String sdkKey) {
        Ivory_Java Ivory = Ivory_Java.Instance;
        if (!Ivory.Consents.IsReady()) {
            Ivory.Debug.AddWarning("MAX Initialize is called but Consents modules is not initialized.", false);
        }

        String sdkKeyMenifestValue = PlatformHelper.Instance.GetManifestValue("applovin.sdk.key");
        if (!sdkKey.equals(sdkKeyMenifestValue)) {
            Ivory.Debug.AddError("applovin.sdk.key found in AndroidManifest.xml is not equal to sdk_key found in Ivory Config!", true);
        }

        // Consent
        AppLovinPrivacySettings.setHasUserConsent(Ivory.Consents.GetUserConsentStatus(ConsentCategory.Targeting) == ConsentStatus.ConsentGiven, mainActivity);
        if (Ivory.Consents.GetConsentUIType() == ConsentUIType.CPRA) {
            AppLovinPrivacySettings.setDoNotSell(Ivory.Consents.GetUserConsentStatus(ConsentCategory.Targeting) != ConsentStatus.ConsentGiven, mainActivity);
        }

        // Limited data use for Audience Network when targeting consent is not given under CPRA
        if (Ivory.Consents.GetConsentUIType() == ConsentUIType.CPRA
                && Ivory.Consents.GetUserConsentStatus(ConsentCategory.Targeting) != ConsentStatus.ConsentGiven) {
            // Under CPRA without targeting consent, Audience Network receives limited data use; in
            // every other case the options are reset to an empty list, so a previous LDU setting
            // is cleared.
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
        } else {
            AdSettings.setDataProcessingOptions(new String[]{});
        }

        // Later consent changes are re-applied on the main thread; the LDU data-processing options
        // above are not updated here, only the AppLovin privacy flags.
        Ivory.Events.AddSystemEventListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, (eventName, eventArgs) -> {
            new Handler(Looper.getMainLooper()).post(() -> {
                AppLovinPrivacySettings.setHasUserConsent(Ivory.Consents.GetUserConsentStatus(ConsentCategory.Targeting) == ConsentStatus.ConsentGiven, mainActivity);
                if (Ivory.Consents.GetConsentUIType() == ConsentUIType.CPRA) {
                    AppLovinPrivacySettings.setDoNotSell(Ivory.Consents.GetUserConsentStatus(ConsentCategory.Targeting) != ConsentStatus.ConsentGiven, mainActivity);
                }
            });
        });

        // Set on every initialization, before initializeSdk, along with the settings below, so the
        // SDK starts with them already in place.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, mainActivity);

        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(mainActivity);
        appLovinSdk.getSettings().setVerboseLogging(Ivory.UserProfile.IsDebugFlagActive("max_verbose_logging", false));
        appLovinSdk.getSettings().setMuted(_muteAudio);
        appLovinSdk.getSettings().setLocationCollectionEnabled(_locationCollection);
        appLovinSdk.setMediationProvider("max");

        // The UID2 token is passed to MAX as an extra parameter here and refreshed by the
        // token-change listener below; UpdateAdTokens covers the other partners.
        appLovinSdk.getSettings().setExtraParameter("uid2_token", Ivory.AdTokens.GetAdToken("UID2"));

        UpdateAdTokens();
        Ivory.Events.AddSystemEventListener(Ivory_Java.SystemEvents.AD_TOKENS_TOKEN_ValueChanged, (eventName, eventArgs) -> {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Token updates are skipped when no activity is current, because
                // AppLovinSdk.getInstance needs a context here.
                Activity currentActivity = PlatformHelper.Instance.GetActivity();
                if (currentActivity != null) {
                    AppLovinSdk.getInstance(currentActivity).getSettings().setExtraParameter("uid2_token", Ivory.AdTokens.GetAdToken("UID2"));
                    UpdateAdTokens();
                }
            });
        });
        // When the remote flag is on (default true) and tokens are still renewing, MAX starts only
        // after a RenewCompleted event arrives while no renewal is running, so it sees fresh
        // tokens; otherwise it starts immediately.
        if (Ivory.RemoteConfigs.GetBooleanValue("ivory_max_init_wait_for_ad_tokens", true) && Ivory.AdTokens.IsRenewingTokens()) {
            Ivory.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.AD_TOKENS_TOKEN_RenewCompleted, (eventName, eventArgs) -> {
                // Returns false and starts nothing while any renewal is still in progress, so only
                // the event that finds renewal finished triggers initializeSdk.
                if (!Ivory.AdTokens.IsRenewingTokens()) {
                    AppLovinSdk.initializeSdk(mainActivity, new AppLovinSdk.SdkInitializationListener() {
                        @Override
                        public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                            FinishSDKInitialization();
                            if (PlatformHelper.Instance.GetActivity() != null) {
                                String maxAppLovinUserIdentifier = AppLovinSdk.getInstance(PlatformHelper.Instance.GetActivity()).getUserIdentifier();
                                // A null MAX user identifier is stored as the literal string
                                // "null", so the consent id is always set once an activity is
                                // available.
                                Ivory.Consents.SetConsentId("max_user_identifier", maxAppLovinUserIdentifier == null ? "null" : maxAppLovinUserIdentifier);
                            }
                        }
                    });
                    return true;
                }
                return false;
            });
        } else {
            // Initialize AppLovin SDK
            AppLovinSdk.initializeSdk(mainActivity, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    FinishSDKInitialization();
                    if (PlatformHelper.Instance.GetActivity() != null) {
                        String maxAppLovinUserIdentifier = AppLovinSdk.getInstance(PlatformHelper.Instance.GetActivity()).getUserIdentifier();
                        Ivory.Consents.SetConsentId("max_user_identifier", maxAppLovinUserIdentifier == null ? "null" : maxAppLovinUserIdentifier);
                    }
                }
            });
        }

        return true;
    }

    @Override
    protected boolean IsBannerShown(@NonNull BannerReference banner) {
        // Visibility is the only shown/hidden state: ShowBanner and HideBanner toggle it, so this
        // reflects the last of those calls, not whether an ad has loaded.
        MaxAdView bannerView = (MaxAdView)banner.GetBannerView();
        return bannerView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected boolean IsInterstitialLoaded(@NonNull Object interstitial) {
        return ((MAXInterstitialReference)interstitial).GetInterstitialAd().isReady();
    }

    @Override
    protected boolean IsRewardedVideoLoaded(@NonNull Object rewardedVideo) {
        return ((MAXRewardedAdReference)rewardedVideo).GetRewardedAd().isReady();
    }

    @Override
    protected BannerReference LoadBanner(@NonNull Activity mainActivity, @NonNull String adUnitId, float width, float height, @Nullable String winningBidderName, @Nullable JSONObject bidPayload) {
        AppLovinSdk.getInstance(mainActivity).setMediationProvider("max");
        MaxAdView bannerAdView;
        // Both dimensions must reach the MREC size: 300x250 or 320x480 gives an MREC, while 320x50
        // or 728x90 (height below 250) gives a standard banner.
        if (width >= 300 && height >= 250) {
            // if the width and height fit an MREC, create an MREC ad view
            bannerAdView = new MaxAdView(adUnitId, MaxAdFormat.MREC, mainActivity);
        } else {
            // initialize banner ad view
            bannerAdView = new MaxAdView(adUnitId, mainActivity);
        }
        // Lets a stopAutoRefresh take effect right away, which HideBanner relies on when it hides
        // a banner that is refreshing.
        bannerAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        bannerAdView.setVisibility(View.GONE);

        // Stop auto refresh while the banner is hidden.
        bannerAdView.stopAutoRefresh();

        MAXBannerReference max_banner_obj = new MAXBannerReference(bannerAdView, this);

        // build content view
        FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams((int)(width * _displayDensity), (int)(height * _displayDensity));
        bannerLayoutParams.gravity = Gravity.CENTER;
        bannerAdView.setLayoutParams(bannerLayoutParams);

        if (_backgroundColor != 0xFFFFFFFF) {
            bannerAdView.setBackgroundColor(_backgroundColor);
        }

        // banner ad listener
        bannerAdView.setRevenueListener(this);

        // load ad
        if (winningBidderName != null && winningBidderName.equals("AmazonPublisherServices") && bidPayload != null) {
            APSMAXBannerBidderHelper bidderHelper = null;
            try {
                bidderHelper = new APSMAXBannerBidderHelper(max_banner_obj, bidPayload.getInt("width"), bidPayload.getInt("height"), bidPayload.getString("slotUUID"));
            } catch (JSONException e) {
                e.printStackTrace();
                bannerAdView.loadAd();
                return max_banner_obj;
            }
            bidderHelper.LoadBidderAd();
        } else {
            bannerAdView.loadAd();
        }

        return max_banner_obj;
    }

    @Override
    protected boolean LoadConfig(@NonNull String configData) {
        // Base config is parsed first; its failure stops here and none of the MAX fields below
        // change.
        if (!super.LoadConfig(configData)) {
            return false;
        }

        Ivory_Java Ivory = Ivory_Java.Instance;
        // Every key is optional. A JSON error, such as a wrong type, stops parsing at that key,
        // leaves earlier fields set and later ones unchanged, and the method still returns true.
        try {
            JSONObject configJson = new JSONObject(configData);

            if (configJson.has("mute_audio")) {
                _muteAudio = configJson.getBoolean("mute_audio");
            }

            if (configJson.has("verbose_logging")) {
                // Verbose logging is stored as a persistent debug flag, not a field; Initialize
                // and RenderDebug read the same flag.
                Ivory.UserProfile.SetDebugFlagActive("max_verbose_logging", configJson.getBoolean("verbose_logging"));
            }

            if (configJson.has("location_collection")) {
                _locationCollection = configJson.getBoolean("location_collection");
            }

            if (configJson.has("banner_background_color")) {
                Object configBackgroundColor = configJson.get("banner_background_color");
                // Only an object with numeric a, r, g and b in 0..1 is used; any other value type
                // is silently ignored and the colour stays as before.
                if (configBackgroundColor instanceof JSONObject) {
                    JSONObject colorJson = (JSONObject)configBackgroundColor;
                    float a = (float) colorJson.getDouble("a");
                    float r = (float) colorJson.getDouble("r");
                    float g = (float) colorJson.getDouble("g");
                    float b = (float) colorJson.getDouble("b");
                    _backgroundColor = ARGBtoColorInt(a, r, g, b);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected Object LoadInterstitial(@NonNull Activity mainActivity, @NonNull String adUnitId, @Nullable String winningBidderName, @Nullable JSONObject bidPayload) {
        // Returns null unless the caller's activity is the one PlatformHelper currently tracks, so
        // stale activities never get an ad object.
        if (mainActivity != PlatformHelper.Instance.GetActivity()) {
            return null;
        }

        AppLovinSdk.getInstance(mainActivity).setMediationProvider("max");
        final MaxInterstitialAd interstitialAd = new MaxInterstitialAd(adUnitId, mainActivity);

        final MAXInterstitialReference max_interstitial_obj = new MAXInterstitialReference(interstitialAd, this);

        interstitialAd.setRevenueListener(this);

        if (winningBidderName != null && winningBidderName.equals("AmazonPublisherServices") && bidPayload != null) {
            APSMAXInterstitialBidderHelper interstitialBidderHelper = null;
            try {
                // isVideo defaults to false when absent, but a missing slotUUID makes the request
                // fall back to a plain MAX load.
                interstitialBidderHelper = new APSMAXInterstitialBidderHelper(max_interstitial_obj, bidPayload.optBoolean("isVideo", false), bidPayload.getString("slotUUID"));
            } catch (JSONException e) {
                e.printStackTrace();
                interstitialAd.loadAd();
                return max_interstitial_obj;
            }
            interstitialBidderHelper.LoadBidderAd();
        } else {
            interstitialAd.loadAd();
        }

        return max_interstitial_obj;

    }

    @Override
    protected Object LoadRewardedVideo(@NonNull String adUnitId) {
        Activity mainActivity = PlatformHelper.Instance.GetActivity();
        if (mainActivity == null) {
            return null;
        }

        AppLovinSdk.getInstance(mainActivity).setMediationProvider("max");
        MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(adUnitId, mainActivity);
        MAXRewardedAdReference max_rewarded_obj = new MAXRewardedAdReference(rewardedAd, this);
        rewardedAd.setRevenueListener(this);
        rewardedAd.loadAd();
        return max_rewarded_obj;
    }

    /**
     * These final forwarders are called by the MAX*Reference holders with typed references and
     * hand them to the base class; the rewarded-video ones route to the base's *Native variants.
     */
    final protected void OnBannerLoadFailed(@NonNull MAXBannerReference banner, String errorInfo) {
        super.OnBannerLoadFailed(banner, errorInfo);
    }

    final protected void OnBannerLoaded(@NonNull MAXBannerReference banner) {
        super.OnBannerLoaded(banner);
    }

    final protected void OnBannerModalClicked(@NonNull MAXBannerReference banner) {
        super.OnBannerModalClicked(banner);
    }

    final protected void OnBannerModalHidden(@NonNull MAXBannerReference banner) {
        super.OnBannerModalHidden(banner);
    }

    final protected void OnBannerModalShown(@NonNull MAXBannerReference banner) {
        super.OnBannerModalShown(banner);
    }

    final protected void OnInterstitialClicked(@NonNull MAXInterstitialReference interstitialRef) {
        super.OnInterstitialClicked(interstitialRef);
    }

    final protected void OnInterstitialExpired(@NonNull MAXInterstitialReference interstitialRef) {
        super.OnInterstitialExpired(interstitialRef);
    }

    final protected void OnInterstitialHidden(@NonNull MAXInterstitialReference interstitialRef) {
        super.OnInterstitialHidden(interstitialRef);
    }

    final protected void OnInterstitialLoadFailed(@NonNull MAXInterstitialReference interstitialRef, String errorInfo) {
        super.OnInterstitialLoadFailed(interstitialRef, errorInfo);
    }

    final protected void OnInterstitialLoaded(@NonNull MAXInterstitialReference interstitialRef) {
        super.OnInterstitialLoaded(interstitialRef);
    }

    final protected void OnInterstitialShown(@NonNull MAXInterstitialReference interstitialRef) {
        super.OnInterstitialShown(interstitialRef);
    }

    final protected void OnInterstitialWillHide(@NonNull MAXInterstitialReference interstitialRef) {
        super.OnInterstitialWillHide(interstitialRef);
    }

    final protected void OnInterstitialWillShow(@NonNull MAXInterstitialReference interstitialRef) {
        super.OnInterstitialWillShow(interstitialRef);
    }

    final protected void OnRewardedVideoClicked(@NonNull MAXRewardedAdReference rewardedVideoRef) {
        super.OnRewardedVideoClickedNative(rewardedVideoRef);
    }

    final protected void OnRewardedVideoExpired(@NonNull MAXRewardedAdReference rewardedVideoRef) {
        super.OnRewardedVideoExpiredNative(rewardedVideoRef);
    }

    final protected void OnRewardedVideoHidden(@NonNull MAXRewardedAdReference rewardedVideoRef) {
        super.OnRewardedVideoHiddenNative(rewardedVideoRef);
    }

    final protected void OnRewardedVideoLoadFailed(@NonNull MAXRewardedAdReference rewardedVideoRef, @NonNull String errorInfo) {
        super.OnRewardedVideoLoadFailedNative(rewardedVideoRef, errorInfo);
    }

    final protected void OnRewardedVideoLoaded(@NonNull MAXRewardedAdReference rewardedVideoRef) {
        super.OnRewardedVideoLoadedNative(rewardedVideoRef);
    }

    final protected void OnRewardedVideoLoading(@NonNull MAXRewardedAdReference rewardedVideoRef) {
        super.OnRewardedVideoLoadingNative(rewardedVideoRef);
    }

    final protected void OnRewardedVideoPlayFailed(@NonNull MAXRewardedAdReference rewardedVideoRef, @NonNull String errorInfo) {
        super.OnRewardedVideoPlayFailedNative(rewardedVideoRef, errorInfo);
    }

    final protected void OnRewardedVideoRewarded(@NonNull MAXRewardedAdReference rewardedVideoRef, @NonNull String rewardType) {
        super.OnRewardedVideoRewardedNative(rewardedVideoRef, rewardType);
    }

    final protected void OnRewardedVideoShown(@NonNull MAXRewardedAdReference rewardedVideoRef) {
        super.OnRewardedVideoShownNative(rewardedVideoRef);
    }

    final protected void OnRewardedVideoWillHide(@NonNull MAXRewardedAdReference rewardedVideoRef) {
        super.OnRewardedVideoWillHideNative(rewardedVideoRef);
    }

    final protected void OnRewardedVideoWillShow(@NonNull MAXRewardedAdReference rewardedVideoRef) {
        super.OnRewardedVideoWillShowNative(rewardedVideoRef);
    }

    @Override
    protected boolean ReloadBanner(@NonNull BannerReference banner) {
        MaxAdView bannerView = (MaxAdView)banner.GetBannerView();
        // Reloads in place; visibility and auto-refresh state are left as they are.
        bannerView.loadAd();
        return true;
    }

    @Override
    protected boolean ReloadInterstitial(@NonNull Object interstitial) {
        MaxInterstitialAd interstitialAd = ((MAXInterstitialReference) interstitial).GetInterstitialAd();
        interstitialAd.loadAd();
        // The base class is told a load has started only after loadAd was issued on the same ad
        // object.
        super.OnInterstitialLoading(interstitial);
        return true;
    }

    @Override
    protected boolean ReloadRewardedVideo(@NonNull Object rewardedVideo) {
        MaxRewardedAd rewardedAd = ((MAXRewardedAdReference) rewardedVideo).GetRewardedAd();
        rewardedAd.loadAd();
        return true;
    }

    @Override
    protected void RenderDebug() {
        // Base debug UI first, then MAX controls. These controls change the SDK instance directly
        // and, apart from verbose logging, do not touch the config fields, so their effect stays
        // in the running SDK.
        super.RenderDebug();

        Ivory_Java Ivory = Ivory_Java.Instance;
        if (Ivory.Debug.ImGuiButton("Show Mediation Debugger")) {
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).showMediationDebugger();
        }

        if (Ivory.Debug.ImGuiButton("Enable Creative Debugger")) {
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getSettings().setCreativeDebuggerEnabled(true);
        }

        boolean isVerboseLoggingActive = Ivory.UserProfile.IsDebugFlagActive("max_verbose_logging", false);
        boolean new_isVerboseLoggingActive = Ivory.Debug.ImGuiCheckbox("Verbose Logging", isVerboseLoggingActive);
        // The checkbox returns its new state; on a change the flag is flipped and stored, so the
        // next Initialize also uses it.
        if (new_isVerboseLoggingActive != isVerboseLoggingActive) {
            Ivory.UserProfile.SetDebugFlagActive("max_verbose_logging", !isVerboseLoggingActive);
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getSettings().setVerboseLogging(!isVerboseLoggingActive);
        }

        // The mute and location buttons only switch their settings on; nothing in this panel turns
        // them back off.
        if (Ivory.Debug.ImGuiButton("Mute Audio")) {
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getSettings().setMuted(true);
        }

        if (Ivory.Debug.ImGuiButton("Enable Location Collection")) {
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getSettings().setLocationCollectionEnabled(true);
        }

        if (Ivory.Debug.ImGuiCollapsingHeader("AppLovinPrivacySettings")) {
            Ivory.Debug.ImGuiTextWrapped("hasUserConsent:" + AppLovinPrivacySettings.hasUserConsent(PlatformHelper.Instance.GetApplication()));
            Ivory.Debug.ImGuiTextWrapped("isUserConsentSet:" + AppLovinPrivacySettings.isUserConsentSet(PlatformHelper.Instance.GetApplication()));
            Ivory.Debug.ImGuiTextWrapped("isAgeRestrictedUserSet:" + AppLovinPrivacySettings.isAgeRestrictedUserSet(PlatformHelper.Instance.GetApplication()));
            Ivory.Debug.ImGuiTextWrapped("isAgeRestrictedUser:" + AppLovinPrivacySettings.isAgeRestrictedUser(PlatformHelper.Instance.GetApplication()));
            Ivory.Debug.ImGuiTextWrapped("isDoNotSell:" + AppLovinPrivacySettings.isDoNotSell(PlatformHelper.Instance.GetApplication()));
            Ivory.Debug.ImGuiTextWrapped("isDoNotSellSet:" + AppLovinPrivacySettings.isDoNotSellSet(PlatformHelper.Instance.GetApplication()));
        }
    }

    @Override
    protected boolean ShowBanner(@NonNull BannerReference banner) {
        final MaxAdView bannerView = (MaxAdView)banner.GetBannerView();
        // Visibility must come before refresh restarts, matching the hidden, stopped state set by
        // LoadBanner and HideBanner.
        bannerView.setVisibility(View.VISIBLE);

        // resume auto refresh
        bannerView.startAutoRefresh();
        OnBannerShown(banner);
        return true;
    }

    @Override
    protected boolean ShowInterstitial(@NonNull Object interstitial) {
        MaxInterstitialAd interstitialAd = ((MAXInterstitialReference) interstitial).GetInterstitialAd();
        // Shows only a ready ad; otherwise returns false without trying, so the caller can decide
        // to reload.
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
            return true;
        }
        return false;
    }

    @Override
    protected boolean ShowRewardedVideo(@NonNull Object rewardedVideo) {
        MaxRewardedAd rewardedAd = ((MAXRewardedAdReference) rewardedVideo).GetRewardedAd();
        if (rewardedAd.isReady()) {
            rewardedAd.showAd();
            return true;
        }
        return false;
    }

    @Override
    protected boolean HideBanner(@NonNull BannerReference banner) {
        final MaxAdView bannerView = (MaxAdView)banner.GetBannerView();
        // Hiding and stopping refresh keeps a hidden banner from loading new ads in the
        // background.
        bannerView.setVisibility(View.GONE);
        //Stop auto refresh.
        bannerView.stopAutoRefresh();
        OnBannerHidden(banner);
        return true;
    }

    @Override
    protected void UnloadBanner(@NonNull BannerReference banner) {
        MaxAdView bannerView = (MaxAdView)banner.GetBannerView();
        // After destroy the reference must not be passed to Show, Hide or Reload again, since they
        // use the same view.
        bannerView.destroy();
    }

    @Override
    protected void UnloadInterstitial(@NonNull Object interstitial) {
        MaxInterstitialAd interstitialAd = ((MAXInterstitialReference) interstitial).GetInterstitialAd();
        interstitialAd.destroy();
    }

    @Override
    protected void UnloadRewardedVideo(@NonNull Object rewardedVideo) {
        MaxRewardedAd rewardedAd = ((MAXRewardedAdReference) rewardedVideo).GetRewardedAd();
        rewardedAd.destroy();
    }

    @Override
    public void onAdRevenuePaid(MaxAd maxAd) {
        JSONObject revenue = new JSONObject();
        try {
            double revenueValue = maxAd.getRevenue();
            // A revenue of -1 means no value is available, so both ad_value and ad_currency are
            // left out; otherwise the value is tagged as USD.
            if (revenueValue != -1) {
                revenue.put("ad_value", revenueValue);
                revenue.put("ad_currency", "USD");
            }
            revenue.put("ad_mediator", "MAX");
            revenue.put("adunit_id", maxAd.getAdUnitId());

            // Country is added only once the SDK has a configuration, which exists after
            // initialization.
            if (AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getConfiguration() != null) {
                revenue.put("ad_country", AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getConfiguration().getCountryCode());
            }

            // Network name, network placement, placement and format are each optional and are left
            // out when null rather than written as empty.
            if(maxAd.getNetworkName() != null) {
                revenue.put("ad_source", maxAd.getNetworkName());
            }
            if(maxAd.getNetworkPlacement() != null) {
                revenue.put("ad_source_network_id", maxAd.getNetworkPlacement());
            }
            if(maxAd.getPlacement() != null) {
                revenue.put("ad_source_id", maxAd.getPlacement());
            }

            if (maxAd.getFormat() != null) {
                revenue.put("ad_format", maxAd.getFormat().getDisplayName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OnAdImpressionTracked(revenue);
    }
}
