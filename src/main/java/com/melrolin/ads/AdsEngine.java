package com.melrolin.ads;

import android.content.Context;
import android.view.View;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.melrolin.App;
import com.melrolin.R;
import com.melrolin.premium.MembershipUtils;

import java.io.InputStream;

import timber.log.Timber;

/**
 * Static wrapper around the Ivory SDK. Each method that calls the SDK catches exceptions and only
 * logs them, so an ad failure does not reach the caller.
 */
public class AdsEngine {

    private static final String TAG = "AdsEngine";
    private static final String MREC_ID = "mrec_1";
    private static final String BANNER_ID = "banner_1";

    public interface MrecLoadListener {
        void mrecLoaded(View banner);

        void mrecLoadFailed();
    }

    /**
     * Ads are off in the pro version. Only initializeAds checks this; getBannerView and
     * loadMrecBanner do not.
     */
    public static boolean canShowAds() {
        return !App.PRO_VERSION;
    }

    /**
     * Ads for this user: not for the pro version or a premium member.
     */
    public static boolean canShowAds(Context context) {
        return canShowAds() && !isAdFree(context);
    }

    public static boolean isAdFree(Context context) {
        return MembershipUtils.isPremiumMember(context);
    }

    /**
     * The home banner, or null while none is loaded.
     */
    public static View getBannerView() {
        return getBannerView(BANNER_ID);
    }

    /**
     * Calls the listener once when the platform reports the home banner loaded.
     */
    public static void onBannerLoaded(final Runnable listener) {
        try {
            Ivory_Java.Instance.Events.AddOneTimeListener("sys_ads_banner_loaded", (name, args) -> {
                if (args.contains(BANNER_ID)) {
                    listener.run();
                }
            });
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "IvoryError");
        }
    }

    public static void showBanner() {
        try {
            Ivory_Java.Instance.Events.Emit("show_banner");
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "IvoryError");
        }
    }

    /**
     * The remote config is applied: the home banner can be loaded.
     */
    public static void onRemoteConfigLoaded() {
        if (canShowAds()) {
            try {
                Ivory_Java.Instance.Events.Emit("load_banner");
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "IvoryError");
            }
        }
    }

    /**
     * Returns null when the SDK throws.
     */
    public static View getBannerView(String id) {
        try {
            return Ivory_Java.Instance.Ads.GetBannerView(id);

        } catch (Exception e) {
            Timber.tag(TAG).e(e, "IvoryError");
            return null;
        }
    }

    public static void initializeAds() {
        if (canShowAds()) {
            try {
                Timber.tag(TAG).i("initializeAds");
                Ivory_Java.Instance.Ads.Initialize();
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "IvoryError");
            }
        }
    }

    /**
     * Passes the raw ivory_config resource to the SDK as UTF-8 text. A read or parse failure is
     * only logged and leaves the config unloaded.
     */
    public static void initializeEngine(final Context context) {
        try {
            Timber.tag(TAG).i("initialize: start");
            InputStream is = context.getResources().openRawResource(R.raw.ivory_config);
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            is.close();
            Ivory_Java.Instance.LoadConfig(new String(bytes, "UTF-8"));
            Timber.tag(TAG).i( "initialize: end");
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "IvoryError");
        }
    }

    /**
     * If a banner is ready, the listener is called at once. Otherwise a one-time listener is
     * registered before load_mrec is emitted, so a load event raised during Emit is not missed.
     * With a null listener the load is still requested but nothing is reported.
     */
    public static void loadMrecBanner(final MrecLoadListener listener) {
        try {
            View mrecBanner = getBannerView(MREC_ID);
            if (mrecBanner != null) {
                if (listener != null) {
                    Timber.i("banner loaded");
                    listener.mrecLoaded(mrecBanner);
                }
            } else {
                Ivory_Java.Instance.Events.AddOneTimeListener("sys_ads_banner_loaded", new Ivory_Java.OneTimeListener() {
                    @Override
                    public void invoke(String Name, String args) {
                        Timber.i("callback: " + Name + ", " + args);
                        // The loaded event can be for another banner, so only events whose args
                        // mention the MREC id are handled.
                        if (args.contains(MREC_ID)) {
                            if (listener != null) {
                                // The banner is fetched again after the event; a null result is
                                // reported as a failure.
                                View mrecBanner = getBannerView(MREC_ID);
                                if (mrecBanner != null) {
                                    Timber.i("callback: banner loaded");
                                    listener.mrecLoaded(mrecBanner);
                                } else {
                                    Timber.i("callback: no ad banner");
                                    listener.mrecLoadFailed();
                                }
                            }
                        }
                    }
                });
                Ivory_Java.Instance.Events.Emit("load_mrec");
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "IvoryError");
        }
    }

}
