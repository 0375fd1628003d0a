/*
 * Reads app settings from the Ivory SDK's RemoteConfigs and coordinates their start-up. init
 * registers two one-shot handlers. Once remote configs are initialized, the first starts download
 * and apply. Once they are applied, the second sets the ready flag, notifies AdsEngine,
 * initializes FeedsBlacklistManager with the blacklisted feeds string and runs any queued
 * listeners. Property getters query the SDK on every access instead of caching. Each has a
 * default, either passed to the SDK or applied when the stored string is blank or empty.
 */
package com.melrolin.config

import android.content.Context

import com.torverel.ivorysdk.core.Ivory_Java
import com.melrolin.ads.AdsEngine
import com.melrolin.blacklist.FeedsBlacklistManager

import org.json.JSONException
import org.json.JSONObject

object RemoteConfig {

    private const val TAG = "RemoteConfig"

    /**
     * Callback for code that must wait until remote values are applied; each registered listener
     * fires at most once.
     */
    interface InitializationOneTimeListener { fun fetchedAndActivated() }

    /**
     * Set only by the applied handler in init and never reset.
     */
    private var ready = false
    /**
     * Holds listeners registered before ready; the applied handler drains and empties it.
     */
    private val initializationOneTimeListeners = mutableListOf<InitializationOneTimeListener>()

    val emailCollectionSessionsEnabled: Boolean get() = Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("session_email_enabled",true)
    val emailCollectionSubscriptionEnabled: Boolean get() = Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("sub_email_popup_enabled",true)
    val emailCollectionSessionsKeyboardOpen: Boolean get() = Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("session_email_keyboard_open",false)
    val emailCollectionSubscriptionKeyboardOpen: Boolean get() = Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("sub_email_keyboard_open",false)
    val emailCollectionAppSessions: Long get() = Ivory_Java.Instance.RemoteConfigs.GetLongValue("email_collection_app_sessions",5)
    val isReady: Boolean get() = ready

    /**
     * Both handlers are registered before Initialize is called, so they are in place when the SDK
     * raises its events.
     */
    @JvmStatic
    fun init(context: Context) {
        Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.REMOTE_CONFIGS_Initialized) { _, _ ->
            Ivory_Java.Instance.RemoteConfigs.DownloadAndApplyRemoteConfig()
        }

        Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.REMOTE_CONFIGS_Applied){ _, _ ->
            ready = true
            AdsEngine.onRemoteConfigLoaded()
            FeedsBlacklistManager.initialize(context, blackListedFeeds)
            // Each listener is called and then removed through the iterator, so none runs twice
            // and the list ends empty.
            if (initializationOneTimeListeners.isNotEmpty()){
                val iterator = initializationOneTimeListeners.iterator()
                while (iterator.hasNext()){
                    iterator.next().fetchedAndActivated()
                    iterator.remove()
                }
            }
        }
        Ivory_Java.Instance.RemoteConfigs.Initialize()
    }

    val isAutoShowFeaturedPodcasts: Boolean get() {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("show_featured_podcasts",true)
    }

    val isPrestitialEnabled: Boolean get() {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("prestitial_enabled",false)
    }

    /**
     * A blank value, including one that is only whitespace, falls back to JSON that enables both
     * placements.
     */
    private val trumpetPlacementsConfigJson get() : String {
        var config = Ivory_Java.Instance.RemoteConfigs.GetStringValue("trumpet_placements")
        if (config.isBlank()) {
            //default to true
            config = ("{\n  \"button_settings\": true,\n  \"carousel_home\": true\n}")
        }
        return config
    }

    /**
     * Defaults to enabled: a config that is not valid JSON returns true, and a key that is missing
     * or not readable as a boolean leaves result true. For example, {"carousel_home": false} hides
     * the home carousel while button_settings stays enabled.
     */
    private fun trumpetPlacementEnabled(placement: String): Boolean {
        val json = try {
            JSONObject(trumpetPlacementsConfigJson)
        }
        catch (je: JSONException){
            je.printStackTrace()
            return true
        }
        var result = true
        try {
            result = json.getBoolean(placement)
        }
        catch (je: JSONException){
            je.printStackTrace()
        }
        return result
    }

    fun showTrumpetButtonSettings() : Boolean {
        return trumpetPlacementEnabled("button_settings")
    }

    fun showTrumpetCarouselHome() : Boolean {
        return trumpetPlacementEnabled("carousel_home")
    }

    /**
     * Calls the listener at once if configs are already applied; otherwise queues it for the
     * applied handler in init.
     */
    fun addInitializationOneTimeListener(listener: InitializationOneTimeListener) {
        if (ready)
            listener.fetchedAndActivated()
        else
            initializationOneTimeListeners.add(listener)
    }

    /**
     * Unlike the trumpet placements, only an empty string falls back to the default JSON, so a
     * value that is only whitespace is returned unchanged.
     */
    val subscriptionsEngineConfiguration : String get() {
        var config = Ivory_Java.Instance.RemoteConfigs.GetStringValue("subscriptions_engine_configuration")
        if (config.isEmpty()) {
            //default to this
            config = (
                    "{" + "\n" +
                    "  \"howOftenToShowUpgradeAtAppStartIfStandardIsActiveInDays\": 3," + "\n" +
                    "  \"howOftenToShowUpgradeAtAppStartIfDiscountIsActiveInDays\": 3," + "\n" +
                    "  \"howFarIntoHistoryToLookToDetectSessionsAndActionsInDays\": 365," + "\n" +
                    "  \"minimumSessionsAndActionsCombinedToStartShowingDiscounts\": 74," + "\n" +
                    "  \"showStandardBetweenDiscounts\": true," + "\n" +
                    "  \"howManyTimesUserMustSeeStandardPriceToStartShowingDiscounts\": 5," + "\n" +
                    "  \"minimumVisibilityOfStandardPlanInDays\": 1," + "\n" +
                    "  \"howManyTimesUserMustSeeDiscountPriceToGoToNextPrice\": 5," + "\n" +
                    "  \"minimumVisibilityOfDiscountPlanInDays\": 1" + "\n" +
                    "}")
        }
        return config
    }

    /**
     * Returned as stored, with no default; init passes it to FeedsBlacklistManager once configs
     * are applied.
     */
    val blackListedFeeds : String get() {
        return Ivory_Java.Instance.RemoteConfigs.GetStringValue("blacklisted_feeds")
    }
}
