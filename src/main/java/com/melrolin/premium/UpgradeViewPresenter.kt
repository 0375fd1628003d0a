/*
 * Feeds an IUpgradeView with prices and reacts to purchase results for one UpgradePlan. Cached
 * yearly and monthly price texts are pushed at construction, then productDetailsLoaded overwrites
 * them with live ProductDetails, routing by plan type and product id. ownedPurchasesLoaded stores
 * premium status, notifies SubscriptionsEngineHelper and TrumpetHelper, and restarts the main
 * screen. onDestroy clears the view, so later calls through upgradeView?. do nothing.
 */
package com.melrolin.premium

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.android.billingclient.api.ProductDetails
import com.torverel.ivorysdk.core.Ivory_Java
import com.melrolin.Melrolin
import com.melrolin.billing.BillingConstants
import com.melrolin.settings.PrefUtils
import com.melrolin.subscriptionsengine.SubscriptionsEngineHelper
import com.melrolin.trumpet.TrumpetHelper
import com.melrolin.utils.BrowserUtils

import logging.Logger

import billing.PriceFormatter
import hc.SavingsCalculator

import kc.UpgradePlan

class UpgradeViewPresenter(
        val context: Context,
        private val upgradePlan: UpgradePlan,
        private val isSubscriptionsEngineTriggered: Boolean,
        var upgradeView: IUpgradeView?
) {
    /**
     * Runs during construction, so only a view passed to the constructor gets cached prices; a
     * view assigned later is not refilled from the cache.
     */
    init {
        // load cached prices. should appear faster
        initPricesFromCache()
    }

    private fun initPricesFromCache() {
        // Discounted plans skip the cache, since only yearly and monthly price texts are read
        // here.
        if (!upgradePlan.isDiscounted) {
            // get cached prices
            val yearlyPremiumPriceText = PrefUtils.getPremiumSubscriptionYearlyPriceText(context)
            val monthlyPremiumPriceText = PrefUtils.getPremiumSubscriptionMonthlyPriceText(context)

            // An empty or null cached text leaves that row untouched until productDetailsLoaded
            // supplies a live price.
            if (!TextUtils.isEmpty(yearlyPremiumPriceText)) {
                Logger.logger.withTag(TAG).info("afterViews: cached yearly price: %s", yearlyPremiumPriceText)
                upgradeView?.setPrimaryProductDetails(BillingConstants.getActiveYearlySubscriptionId(), yearlyPremiumPriceText)
            }
            if (!TextUtils.isEmpty(monthlyPremiumPriceText)) {
                Logger.logger.withTag(TAG).info("afterViews: cached monthly price: %s", monthlyPremiumPriceText)
                upgradeView?.setSecondaryProductDetails(BillingConstants.getActiveMonthlySubscriptionId(), monthlyPremiumPriceText)
            }
        }
    }

    fun onCreate() {
        SubscriptionsEngineHelper.upgradeScreenDisplayed(upgradePlan, isSubscriptionsEngineTriggered)
    }

    fun onDestroy() {
        // Dropping the reference makes late billing callbacks fall through the null-safe calls
        // instead of reaching a destroyed view.
        upgradeView = null
    }

    /**
     * @param productIds owned product ids (currently entitled to the user)
     * @param isFreshPurchase indicates if the invocation was to inform presenter of user's fresh purchase or initial app load setup.
     * @return boolean indicating whether fresh purchase has been successfully processed.
     */
    fun ownedPurchasesLoaded(productIds: List<String>, isFreshPurchase: Boolean): Boolean {
        // Both conditions are needed: owned products reported on initial load, e.g. (["sku"],
        // false), return false and leave stored status unchanged.
        return if (productIds.isNotEmpty() && isFreshPurchase) {
            PrefUtils.setIsPremiumUser(context, true)

            SubscriptionsEngineHelper.premiumPurchased(upgradePlan, isSubscriptionsEngineTriggered)
            TrumpetHelper.premiumStatusChanged(context)

            // restart the main screen in a fresh task
            val intent = Intent(context, Melrolin::class.java).also {
                // CLEAR_TASK only takes effect together with NEW_TASK; the pair starts the main
                // screen in an emptied task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            context.startActivity(intent)

            true
        } else false
    }

    fun productDetailsLoaded(productDetails: ProductDetails) {
        // A discounted plan reacts only to its own product id. Other plans map the active yearly
        // id to the primary row and the active monthly id to the secondary row, ignoring any other
        // id.
        if (upgradePlan.isDiscounted) {
            // show discounted plan
            if (upgradePlan.productId() == productDetails.productId) {

                upgradeView?.setDiscountProductDetails(
                        productDetails.productId,
                        PriceFormatter.price(productDetails),
                        PriceFormatter.priceAmountMicros(productDetails),
                        PriceFormatter.introductoryPrice(productDetails),
                        PriceFormatter.introductoryPriceAmountMicros(productDetails),
                        SavingsCalculator.discountPercentage(productDetails)
                )
            }
        } else {
            if (BillingConstants.getActiveYearlySubscriptionId() == productDetails.productId) {
                upgradeView?.setPrimaryProductDetails(productDetails.productId, PriceFormatter.price(productDetails))
            } else if (BillingConstants.getActiveMonthlySubscriptionId() == productDetails.productId) {
                upgradeView?.setSecondaryProductDetails(productDetails.productId, PriceFormatter.price(productDetails))
            }
        }
    }

    fun showPrivacyPolicy() {
        Ivory_Java.ConsentHelper.ShowPrivacyPolicyWebView()
    }

    fun showTermsOfService() {
        BrowserUtils.openInBrowser(context, "https://publisher.example/terms-of-service")
    }

    companion object {
        const val TAG = "UpgradeViewPresenter"
    }
}
