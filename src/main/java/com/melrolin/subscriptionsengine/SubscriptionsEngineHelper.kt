/*
 * Connects app lifecycle, user actions and the upgrade flow to the SubscriptionsEngine singleton,
 * and copies the engine's upgrade events into analytics. Startup hands the engine initializer the
 * active yearly and discount subscription ids and the current remote configuration, then
 * re-applies that configuration once RemoteConfig finishes fetching. Upgrade-screen and purchase
 * events come from UpgradeEventFactory, and each one is logged through AnalyticsHelper as a
 * Bundle. maybeShowUpgradePrompt holds its answer until the engine reports whether it initialized.
 */
package com.melrolin.subscriptionsengine

import android.content.Context
import android.os.Bundle
import com.melrolin.analytics.AnalyticsHelper
import com.melrolin.billing.BillingConstants
import com.melrolin.config.RemoteConfig
import com.melrolin.premium.MembershipUtils
import com.melrolin.premium.PremiumHelper
import kc.SubscriptionEvents
import kc.SubscriptionIds
import subscriptions.SubscriptionsEngine
import subscriptions.SubscriptionsEngine.InitializedListener
import subscriptions.SubscriptionsEngine.SubscriptionsEngineInitializer
import subscriptions.SubscriptionsEngine.UpgradeEventFactory
import kc.UpgradePlan

object SubscriptionsEngineHelper {
    /**
     * Maps each action to the string sent in a user-action event; PLAY sends "play".
     */
    private enum class UserAction(val action: String) {
        PLAY("play")
    }

    @JvmStatic
    fun initializeSubscriptionsEngine(context: Context) {
        val subscriptionIds = SubscriptionIds(BillingConstants.getActiveYearlySubscriptionId(), BillingConstants.getDiscountSubscriptionIds())
        SubscriptionsEngineInitializer.start(context, RemoteConfig.subscriptionsEngineConfiguration, subscriptionIds)

        // The engine starts with whatever configuration RemoteConfig holds now, so if that is not
        // fetched yet, the one-time listener pushes the activated configuration through update.
        if (!RemoteConfig.isReady) {
            RemoteConfig.addInitializationOneTimeListener(object : RemoteConfig.InitializationOneTimeListener {
                override fun fetchedAndActivated() {
                    SubscriptionsEngineInitializer.update(context, RemoteConfig.subscriptionsEngineConfiguration)
                }
            })
        }
    }

    @JvmStatic
    fun initialize(applicationContext: Context) {
        SubscriptionsEngine.initialize(applicationContext)
    }

    @JvmStatic
    fun getUpgradePlan(): UpgradePlan {
        return SubscriptionsEngine.instance().currentUpgradePlan()
    }

    @JvmStatic
    fun actionPlay() {
        addUserActionEvent(UserAction.PLAY.action)
    }

    @JvmStatic
    fun upgradeScreenDisplayed(upgradePlan: UpgradePlan, includeDiscount: Boolean) {
        // The engine always gets the screen event, while includeDiscount only changes which
        // analytics events the factory builds.
        SubscriptionsEngine.instance().sendEvent(SubscriptionEvents.upgradeScreen(upgradePlan))
        val events = UpgradeEventFactory.upgradeScreenEvents(upgradePlan, includeDiscount)
        for (event in events) {
            AnalyticsHelper.logEvent(event.eventName(), eventParamsMapToBundle(event.params()))
        }
    }

    /**
     * Unlike its neighbours this has no JvmStatic, so Java callers must reach it through INSTANCE.
     */
    fun forceSwitchToNextDiscount() {
        SubscriptionsEngine.instance().switchToNextDiscount()
    }

    @JvmStatic
    fun premiumPurchased(upgradePlan: UpgradePlan, includeDiscount: Boolean) {
        val events = UpgradeEventFactory.premiumPurchasedEvents(upgradePlan, includeDiscount)
        for (event in events) {
            AnalyticsHelper.logEvent(event.eventName(), eventParamsMapToBundle(event.params()))
        }
    }

    @JvmStatic
    fun appEntersForeground() {
        SubscriptionsEngine.instance().sendEvent(SubscriptionEvents.appEnteredForeground())
    }

    @JvmStatic
    fun appEntersBackground() {
        SubscriptionsEngine.instance().sendEvent(SubscriptionEvents.appEnteredBackground())
    }

    @JvmStatic
    fun maybeShowUpgradePrompt(context: Context, onResult: (Boolean) -> Unit) {
        // Premium members get false at once, without waiting for the engine.
        if (MembershipUtils.isPremiumMember(context)) {
            onResult.invoke(false)
            return
        }

        SubscriptionsEngine.instance().addInitializedListener(object : InitializedListener {
            override fun onInitialized(initialized: Boolean) {
                // Membership is checked again here because the callback can run later, and only
                // this case opens the upgrade screen and reports true.
                if (initialized && !MembershipUtils.isPremiumMember(context) && SubscriptionsEngine.instance().canShowDiscount()) {
                    PremiumHelper.showUpgradeScreen(context, true)
                    onResult.invoke(true)
                } else {
                    onResult.invoke(false)
                }
            }
        })
    }

    private fun addUserActionEvent(action: String) {
        SubscriptionsEngine.instance().sendEvent(SubscriptionEvents.userAction(action))
    }

    private fun eventParamsMapToBundle(paramsMap: Map<String, String>?): Bundle {
        val params = Bundle()
        // A null map yields an empty Bundle, and map is used only to call putString once per
        // entry.
        paramsMap?.entries?.map { params.putString(it.key, it.value) }
        return params
    }
}
