package com.melrolin.premium

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils

import androidx.annotation.VisibleForTesting

import com.melrolin.settings.PrefUtils

object PremiumHelper {

    /**
     * Handle app opened event for premium user upgrade promo.
     * This prompt should only show to free users.
     * Conditions to display:
     * - Show on / after 2nd app open event. Do not show on 1st app open event.
     * - Show on 2nd app open event.
     * - After 1 display, show if at least 3 days since last display.
     * - After 2 displays, show if at least 5 days since last display.
     * - After 3 displays, show if at least 8 days since last display.
     * - Otherwise show if at least 30 days since last display.
     *
     * @return true if upgrade prompt displayed. false otherwise.
     */
    @JvmStatic
    fun showUpgradePromptAppOpened(context: Context): Boolean {
        var upgradePromptDisplayed = false

        // Read once so the same count is checked and then incremented by one.
        val premiumPromoAfterAppOpenDisplayCount = PrefUtils.getPremiumPromoAfterAppOpenDisplayCount(context)
        val canShowUpgradePromptAfterAppOpen = canShowUpgradePromptAfterAppOpen(
                MembershipUtils.isPremiumMember(context),
                PrefUtils.getAppLaunchesCount(context),
                premiumPromoAfterAppOpenDisplayCount,
                PrefUtils.getPremiumPromoAfterAppOpenDisplayTimestamp(context)
        )

        if (canShowUpgradePromptAfterAppOpen) {
            // The count and time are saved before the screen starts, so the next launch uses the
            // longer interval, e.g. count 1 means waiting 3 days.
            PrefUtils.setPremiumPromoAfterAppOpenDisplayCount(context, premiumPromoAfterAppOpenDisplayCount + 1)
            PrefUtils.setPremiumPromoAfterAppOpenDisplayTimestamp(context, System.currentTimeMillis())
            showUpgradeScreen(context)
            upgradePromptDisplayed = true
        }

        return upgradePromptDisplayed
    }

    @VisibleForTesting
    fun canShowUpgradePromptAfterAppOpen(isPremiumUser: Boolean, appLaunchesCount: Int, promptAfterAppOpenDisplayCount: Int, lastPromptAfterAppOpenDisplayTimestamp: Long): Boolean {
        var canShowUpgradePrompt = false

        // never show premium promo to premium user
        if (!isPremiumUser) {
            // day delta between last premium promo after app opened and now
            val promoLastDisplayedDaysAgo = if (lastPromptAfterAppOpenDisplayTimestamp == 0L) 0 else ((System.currentTimeMillis() - lastPromptAfterAppOpenDisplayTimestamp) / DateUtils.DAY_IN_MILLIS).toInt()

            // Show on / after 2nd app open event. Do not show on 1st app open event.
            if (appLaunchesCount >= 2) {
                // show on 2nd app open
                if (appLaunchesCount == 2) {
                    canShowUpgradePrompt = true
                } else {
                    // The count selects the wait: 1 needs 3 days, 2 needs 5, 3 needs 8, and 0 or
                    // more than 3 needs 30.
                    canShowUpgradePrompt = when (promptAfterAppOpenDisplayCount) {
                        1 -> {
                            promoLastDisplayedDaysAgo >= 3
                        }
                        2 -> {
                            promoLastDisplayedDaysAgo >= 5
                        }
                        3 -> {
                            promoLastDisplayedDaysAgo >= 8
                        }
                        else -> {
                            promoLastDisplayedDaysAgo >= 30
                        }
                    }
                }
            }
        }

        return canShowUpgradePrompt
    }

    @JvmStatic
    @JvmOverloads
    fun showUpgradeScreen(context: Context, isSubscriptionsEngineTriggered: Boolean = false, isFromOnboarding: Boolean = false) {
        val intent = Intent(context, PremiumUpgradeActivity::class.java)
        // Required because the context may not be an Activity, e.g. the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("ARG_IS_SUBSCRIPTIONS_ENGINE_TRIGGERED", isSubscriptionsEngineTriggered)
        intent.putExtra("ARG_FROM_ONBOARDING", isFromOnboarding)
        context.startActivity(intent)
    }

    @JvmStatic
    fun showUpgradeScreenAfterOnboarding(context: Context): Boolean {
        val isPremiumUser = MembershipUtils.isPremiumMember(context)
        // only show on first app open.
        return if (!isPremiumUser && PrefUtils.getAppLaunchesCount(context) == 1) {
            showUpgradeScreen(context, isFromOnboarding = true)
            true
        } else {
            false
        }
    }
}
