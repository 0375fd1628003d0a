/*
 * Connects a BillingClientManager to an activity: it starts the connection on resume, loads
 * subscription details once setup finishes, and turns purchase updates into owned product IDs
 * stored through PrefUtils, plus an optional premium flag. Prices follow onResume, queryPurchases,
 * startConnection, onBillingClientSetupFinished, handleQueryResponse; ownership follows
 * onPurchasesUpdated, handlePurchaseUpdate, validateOwnedProducts. Results reach
 * IBillingProcessorHelperCallbacks through posts to the main looper. After onDestroy, setup and
 * purchase callbacks from the manager are ignored.
 */
package com.melrolin.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.melrolin.settings.PrefUtils;
import com.melrolin.trumpet.TrumpetHelper;

import logging.Logger;

import billing.BillingClientManager;
import billing.PriceFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BillingProcessorHelper implements BillingClientManager.BillingListener {

    private static final String TAG = "BillingProcessorHelper";

    /**
     * Not final so that onDestroy can clear it; after construction every use checks it for null
     * first.
     */
    private Activity mActivity;
    private final BillingClientManager mBillingManager;
    private Handler mMainThread = null;

    /**
     * False until setAutoValidateOwnedProducts(true); while false, purchase updates store IDs but
     * never change the premium flag.
     */
    private boolean mAutoValidateOwnedProducts;
    private final IBillingProcessorHelperCallbacks mBillingHelperCallbacks;

    /**
     * onOwnedPurchasesLoaded fires on every purchase update with restore equal to isFromLoad,
     * onInAppPurchaseDetailLoaded once per product of a successful query, and Restored or Lost
     * only when validation flips the stored premium flag.
     */
    public interface IBillingProcessorHelperCallbacks {
        void onInAppPurchaseDetailLoaded(@NonNull ProductDetails productDetails);
        void onInAppPurchaseRestored();
        void onInAppPurchaseLost();
        void onOwnedPurchasesLoaded(@NonNull List<String> purchaseList, boolean restore);
    }

    public BillingProcessorHelper(@NonNull Activity activity, @NonNull IBillingProcessorHelperCallbacks billingHelperCallbacks) {
        mActivity = activity;
        mBillingHelperCallbacks = billingHelperCallbacks;

        // The manager gets the application context, so it holds no reference to the activity, and
        // gets this object as its listener.
        mBillingManager = new BillingClientManager(mActivity.getApplicationContext(), BillingConstants.LICENSE_KEY, this);
    }

    // region Lifecycle
    public void onResume() {
        queryPurchases();
    }

    public void onDestroy() {
        if (mBillingManager != null) {
            mBillingManager.endConnection();
        }

        // With mActivity cleared, later setup, purchase and purchaseSubscription calls do nothing.
        if (mActivity != null)
            mActivity = null;
    }
    // endregion

    // region Billing callbacks
    @Override
    public void onNetworkErrorDuringPurchase() {
    }

    @Override
    public void onErrorDuringPurchase(int errorCode) {
    }

    @Override
    public void onBillingClientSetupFinished() {
        // Skipped once the activity is finishing or cleared. All five IDs are queried, but only
        // the yearly and monthly prices are cached.
        if (mBillingManager != null && mActivity != null && !mActivity.isFinishing()) {
            mBillingManager.queryProductDetailsAsync(BillingClient.ProductType.SUBS,
                    BillingConstants.getAllSubscriptionIds(), this::handleQueryResponse);
        }
    }

    public void onConsumeFinished(String token, int result) {
    }

    @Override
    public void onPurchasesUpdated(@NonNull List<? extends Purchase> billingResult, boolean isFromLoad) {
        if (mBillingManager != null && mActivity != null && !mActivity.isFinishing()) {
            handlePurchaseUpdate(billingResult, isFromLoad);
        }
    }
    // endregion

    // region Billing actions
    public void purchaseSubscription(@NonNull String productId) {
        // The purchase is launched only when getConnectionState() is above -1; otherwise the call
        // does nothing and reports nothing.
        if (mBillingManager != null && mActivity != null && mBillingManager.getConnectionState() > -1) {
            mBillingManager.launchPurchaseFlow(mActivity, productId);
        }
    }

    public void setAutoValidateOwnedProducts(boolean autoValidate) {
        mAutoValidateOwnedProducts = autoValidate;
    }
    // endregion

    private void queryPurchases() {
        // startConnection runs only when the state is exactly 0; any other state leaves the
        // connection as it is.
        if (mBillingManager != null
                && mBillingManager.getConnectionState() == 0) {
            mBillingManager.startConnection();
        }
    }

    private void handlePurchaseUpdate(@Nullable List<? extends Purchase> billingResult, boolean isFromLoad) {
        // Flattens every product of every purchase. Example: purchases [monthly] and [monthly,
        // discount_1] give [monthly, monthly, discount_1].
        List<String> allPurchases = new ArrayList<>();
        if (billingResult != null) {
            for (Purchase purchase : billingResult) {
                allPurchases.addAll(purchase.getProducts());
            }
        }

        if (mActivity != null) {
            // Stored as a set, so the example becomes {monthly, discount_1}; an empty list stores
            // null, not an empty set.
            PrefUtils.setOwnedPurchases(mActivity, allPurchases.isEmpty() ? null : new HashSet<>(allPurchases));
        }

        if (mBillingHelperCallbacks != null) {
            Logger.getLogger(TAG).log("onOwnedPurchasesLoaded");
            // Posted rather than run inline, so it reaches the main thread later even when this
            // code already runs there.
            runOnMainThread(() -> {
                mBillingHelperCallbacks.onOwnedPurchasesLoaded(allPurchases, isFromLoad);
            });
        }

        if (mAutoValidateOwnedProducts) {
            validateOwnedProducts(allPurchases);
        }
    }

    private void cacheProductDetails(@NonNull ProductDetails productDetails) {
        if (mActivity == null) {
            return;
        }

        Logger.getLogger(TAG).log("cacheProductDetails");

        Context context = mActivity.getApplicationContext();
        // Only the active yearly and monthly IDs get price text stored; discount IDs fall through
        // both checks.
        if (BillingConstants.getActiveYearlySubscriptionId().equals(productDetails.getProductId())) {
            PrefUtils.setPremiumSubscriptionYearlyPriceText(context, PriceFormatter.format(productDetails));
        } else if (BillingConstants.getActiveMonthlySubscriptionId().equals(productDetails.getProductId())) {
            PrefUtils.setPremiumSubscriptionMonthlyPriceText(context, PriceFormatter.format(productDetails));
        }
    }

    private void handleQueryResponse(@NonNull BillingResult billingResult,
                                     @Nullable List<ProductDetails> productDetailsList) {
        int response = billingResult.getResponseCode();
        // On a non-OK code nothing is reported or cached, so earlier price text stays in place.
        if (response != BillingClient.BillingResponseCode.OK) {
            Logger.getLogger(TAG).log("Query product details finished with error: %s", response);
            return;
        }

        if (productDetailsList != null && mBillingHelperCallbacks != null) {
            for (ProductDetails productDetails : productDetailsList) {
                Logger.getLogger(TAG).log("onInAppPurchaseDetailLoaded");
                // Delivery is posted to the main thread while caching runs at once; a null list or
                // null callbacks skips both.
                runOnMainThread(() -> mBillingHelperCallbacks.onInAppPurchaseDetailLoaded(productDetails));

                cacheProductDetails(productDetails);
            }
        }
    }

    private void validateOwnedProducts(List<String> allProducts) {
        if (mActivity == null) {
            return;
        }

        Logger.getLogger(TAG).log("validateOwnedProducts");

        Context context = mActivity.getApplicationContext();

        boolean isPremiumUser = PrefUtils.isPremiumUser(context);

        boolean isPremium = false;
        // One match is enough. For example, owning only melrolin_play_discount_2 makes isPremium
        // true.
        for (String subscriptionId : BillingConstants.getAllSubscriptionIds()) {
            if (allProducts.contains(subscriptionId)) {
                isPremium = true;
                break;
            }
        }

        // Writes happen only when ownership differs from the stored flag. Example: stored true and
        // no matching ID clears the flag and fires onInAppPurchaseLost.
        if (isPremium) {
            if (!isPremiumUser) {
                PrefUtils.setIsPremiumUser(context, true);
                TrumpetHelper.premiumStatusChanged(context);
                if (mBillingHelperCallbacks != null) {
                    runOnMainThread(() -> mBillingHelperCallbacks.onInAppPurchaseRestored());
                }
            }
        } else if (isPremiumUser) {
            PrefUtils.setIsPremiumUser(context, false);
            TrumpetHelper.premiumStatusChanged(context);
            if (mBillingHelperCallbacks != null) {
                runOnMainThread(() -> mBillingHelperCallbacks.onInAppPurchaseLost());
            }
        }
    }

    private void runOnMainThread(@NonNull Runnable runnable) {
        // Built on first use and reused; it always targets the main looper, whichever thread
        // calls.
        if (mMainThread == null) {
            mMainThread = new Handler(Looper.getMainLooper());
        }
        mMainThread.post(runnable);
    }
}
