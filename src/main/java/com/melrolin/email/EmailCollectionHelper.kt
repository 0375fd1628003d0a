/*
 * Connects the app to EmailCollectionManager. initialize installs an event tracker that sends
 * popup events to AnalyticsHelper. Three maybeShow methods each show one popup: the discount
 * offer, the session-based popup or the onboarding popup. Each one shows its popup only when the
 * manager agrees, the activity is alive and, for the first two, a remote flag is on. Every popup
 * shown gets its own listener, which uploads a submitted email and consent to the Ivory_Java user
 * profile and unregisters itself on close. All popups use the style from getEmailCollectionConfig.
 * Call initialize before the maybeShow methods so the tracker is in place before any popup raises
 * events.
 */
package com.melrolin.email

import android.content.Context
import android.graphics.Color
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import emailcollection.EmailCollectionManager
import emailtracking.EventTracker

import com.torverel.ivorysdk.core.Ivory_Java
import com.melrolin.R
import com.melrolin.ads.AdsEngine
import com.melrolin.analytics.AnalyticsHelper
import com.melrolin.config.RemoteConfig
import com.melrolin.premium.PremiumHelper
import com.melrolin.settings.PrefUtils
import com.melrolin.subscriptionsengine.SubscriptionsEngineHelper

import emailstyling.EmailCollectionStyle

// Description: This file contains the EmailCollectionHelper class that helps to
// collect emails from users in different ways:
// 1. Email Collection tied to the discount offer
// 2. Email Collection tied to the app sessions
// 3. Email Collection tied to the onboarding
// 4. Email uploading to the Ivory Platform
object EmailCollectionHelper {

    /**
     * Builds the popup style shared by all three entry points. preDiscountStyle only swaps the
     * main image for the discount image, and startWithKeyboardOpened is passed straight through.
     */
    private fun getEmailCollectionConfig(preDiscountStyle: Boolean = false,
                                         startWithKeyboardOpened: Boolean = false): EmailCollectionStyle {

        // Every colour and drawable here is fixed. Only mainImageRes and startWithKeyboardOpened
        // vary with the arguments, so a style change applies to all three popups at once.
        val emailCollectionStyling = EmailCollectionStyle.Styling(
            bgColor = Color.BLACK,
            titleTextColor = Color.WHITE,
            hintTextColor = Color.parseColor("#9A9A9A"),
            archImageTopDrawableID = R.drawable.email_collection_arch,
            priceButtonBackgroundColor = Color.parseColor("#FFD700"),
            submitButtonDrawableID = R.drawable.email_collection_submit_button_active,
            submitButtonTextColor = Color.WHITE,
            legalLinksTextColor = Color.parseColor("#545454"),
            closeButtonTextColor = Color.WHITE,
            mainImageRes = if (preDiscountStyle) {
                R.drawable.email_collection_discount_image
            } else {
                R.drawable.email_collection_main_image
            },
            startWithKeyboardOpened = startWithKeyboardOpened
        )

        // The privacy URL and the discount flag are read at call time, from ConsentHelper and the
        // current upgrade plan. Each popup therefore reflects the plan that is active when it is
        // shown, not when the app started.
        return EmailCollectionStyle(
            stylerConfiguration = emailCollectionStyling,
            legalLinksConfiguration = EmailCollectionStyle.LegalLinks(
                termsAndConditionsUrl = "https://legal.example/terms-of-service",
                privacyPolicyUrl = Ivory_Java.ConsentHelper.GetPrivacyPolicyURL(),
                discountPercent = SubscriptionsEngineHelper.getUpgradePlan().hasDiscount(),
            )
        )
    }

    /**
     * Creates the manager, then registers an EventTracker that passes every event name and its
     * optional Bundle unchanged to AnalyticsHelper.logEvent.
     */
    @JvmStatic
    fun initialize(context: Context) {
        EmailCollectionManager.initialize(context)

        EmailCollectionManager.instance().setEventTracker(object : EventTracker {
            override fun trackEvent(event: String, params: Bundle?) {
                AnalyticsHelper.logEvent(event, params)
            }
        })
    }


    @JvmStatic
    fun maybeShowDiscountOffer(activity: FragmentActivity) {
        // Bails out when the remote flag is off or the activity is being torn down, so the popup
        // is never attached to a dying activity.
        if (!RemoteConfig.emailCollectionSubscriptionEnabled ||
            activity.isDestroyed ||
            activity.isFinishing
        ) return

        val upgradeScreenDisplayCount = PrefUtils.getUpgradeScreenDisplayCount(activity)

        // Both conditions must hold. The manager decides with the ad-free state passed as the
        // subscription flag, and the upgrade screen must have been shown at least twice. For
        // example, a count of 1 blocks the popup even if the manager says yes.
        val canShowEmailCollectionDiscountPopup = EmailCollectionManager.instance()
            .shouldShowDiscountOffer(AdsEngine.isAdFree(activity)) && upgradeScreenDisplayCount >= 2

        if (canShowEmailCollectionDiscountPopup) {

            // The listener stays registered until onClosed. A submit alone does not remove it.
            val listener = object : EmailCollectionManager.Listener {
                override fun onClosed() {
                    // Remove the listener
                    EmailCollectionManager.instance().removeListener(this)
                }

                override fun onEmailSubmitted(email: String, consent: Boolean, upgradeRequested: Boolean) {
                    uploadCollectedEmail(email, consent)

                    // If the user has requested the upgrade, force switch to next discount
                    // and show the upgrade screen.
                    if (upgradeRequested) {
                        // The discount switch happens before the liveness check. If the activity
                        // has gone, the next discount is still applied but no upgrade screen
                        // follows.
                        SubscriptionsEngineHelper.forceSwitchToNextDiscount()

                        // The callback can arrive after the user left the screen, so liveness is
                        // checked again before starting the upgrade screen.
                        if (activity.isDestroyed || activity.isFinishing) return

                        PremiumHelper.showUpgradeScreen(activity)
                    }
                }

            }

            // Add the listener
            EmailCollectionManager.instance().addListener(listener)

            // preDiscountStyle swaps in the discount image, and the keyboard state comes from its
            // own remote flag.
            EmailCollectionManager.instance().showDiscountOffer(
                activity = activity,
                withStyle = getEmailCollectionConfig(
                    preDiscountStyle = true,
                    startWithKeyboardOpened = RemoteConfig.emailCollectionSubscriptionKeyboardOpen,
                )
            )
        }
    }

    @JvmStatic
    fun maybeShowInAppPopupTiedToSessions(activity: FragmentActivity) {
        if (!RemoteConfig.emailCollectionSessionsEnabled ||
            activity.isDestroyed ||
            activity.isFinishing
        ) return

        val appSessions = RemoteConfig.emailCollectionAppSessions
        // The manager compares the remotely configured session count with the SDK's launch
        // counter. The ad-free state is passed as isUserSubscribed.
        val appLaunchCount = Ivory_Java.Instance.Metrics.GetValueLong(
            Ivory_Java.SystemMetrics.APPLICATION_LaunchCount)
        val canShowEmailCollectionPopupTiedToSessions = EmailCollectionManager.instance()
            .shouldShowSessionsPopup(
                appSessions = appSessions,
                appLaunchCount = appLaunchCount,
                isUserSubscribed = AdsEngine.isAdFree(activity)
            )

        if (canShowEmailCollectionPopupTiedToSessions) {
            val listener = object : EmailCollectionManager.Listener {
                override fun onClosed() {
                    // Remove the listener
                    EmailCollectionManager.instance().removeListener(this)
                }

                // upgradeRequested is ignored here. This popup only uploads the email, with no
                // discount switch or upgrade screen.
                override fun onEmailSubmitted(email: String, consent: Boolean, upgradeRequested: Boolean) {
                    uploadCollectedEmail(email, consent)
                }

            }

            // Add the listener
            EmailCollectionManager.instance().addListener(listener)

            // Uses the default main image. The keyboard state comes from the sessions remote flag.
            EmailCollectionManager.instance().showSessionsPopup(
                activity = activity,
                withStyle = getEmailCollectionConfig(
                    startWithKeyboardOpened = RemoteConfig.emailCollectionSessionsKeyboardOpen
                )
            )
        }
    }

    @JvmStatic
    fun maybeShowOnboardingPopup(activity: FragmentActivity) {

        // Unlike the other two entry points, the only gates are the manager's decision and,
        // afterwards, the activity state. No RemoteConfig flag is consulted.
        val couldShowEmailCollectionOnboarding = EmailCollectionManager.instance()
            .shouldShowOnboardingPopup(AdsEngine.isAdFree(activity))

        if (couldShowEmailCollectionOnboarding) {

            if (activity.isDestroyed || activity.isFinishing) return

            val listener = object : EmailCollectionManager.Listener {
                override fun onClosed() {
                    // Remove the listener
                    EmailCollectionManager.instance().removeListener(this)
                }

                override fun onEmailSubmitted(email: String, consent: Boolean, upgradeRequested: Boolean) {
                    uploadCollectedEmail(email, consent)
                }

            }

            // Add the listener
            EmailCollectionManager.instance().addListener(listener)

            // The onboarding popup always opens with the keyboard shown.
            EmailCollectionManager.instance().showOnboardingPopup(
                activity = activity,
                withStyle = getEmailCollectionConfig(
                    startWithKeyboardOpened = true,
                )
            )
        }
    }

    /**
     * Email and consent are both set before RefreshUserInformation, so the refresh carries the new
     * pair. email may be null and is passed on as is.
     */
    private fun uploadCollectedEmail(email: String?, consent: Boolean) {
        // Upload the email to the Ivory Platform
        Ivory_Java.Instance.UserProfile.SetUserEmail(email)
        Ivory_Java.Instance.UserProfile.SetUserEmailConsent(consent)
        Ivory_Java.Instance.SURUS.RefreshUserInformation()
    }
}
