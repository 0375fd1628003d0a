package com.melrolin.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.PlatformHelper
import com.melrolin.Melrolin
import com.melrolin.R
import com.melrolin.ads.AdsEngine
import debugmenu.TrumpetDebugMenu
import intents.IntentResolver
import notifications.NotificationHelper
import subscriptions.SubscriptionsEngine

/**
 * Helper class for interacting with the Ivory SDK.
 */
object IvoryHelper {

    /**
     * Returns true if the user has given consent for the Performance consent category.
     */
    val hasPerformanceConsent: Boolean
        get() = Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) == Ivory_Java.ConsentStatus.ConsentGiven

    /**
     * The handler is created lazily and runs consent completion work on the main thread.
     */
    private val mainThread: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Returns true once the consent process has completed.
     */
    @JvmStatic
    var isConsentProcessCompleted: Boolean = false
        /**
         * This is set only inside the consent completion block, never from outside.
         */
        private set

    /**
     * True while the consent process is in progress.
     */
    private var consentInProgress = false

    /**
     * List of callbacks to invoke when the consent process is completed. Invoked in requestConsentAndInitializeModules.
     */
    private val consentCompletionCallbacks = mutableListOf<() -> Unit>()

    /**
     * Loads the Ivory configuration from the ivory_config raw resource and sets up the debug menu.
     */
    @JvmStatic
    fun initializeIvory(context: Context) {
        try {
            val inputStream = context.resources.openRawResource(R.raw.ivory_config)
            val jsonString = inputStream.readBytes().toString(Charsets.UTF_8)
            inputStream.close()
            // A failure while reading or parsing also skips setupDebugMenu, because it runs after
            // LoadConfig in the same try.
            Ivory_Java.Instance.LoadConfig(jsonString)

            // Setup debug menu
            setupDebugMenu(context)

        } catch (e: Exception) {
            // Errors while loading the configuration are ignored.
        }
    }

    /**
     * Sets up the Ivory debug menu.
     */
    private fun setupDebugMenu(context: Context) {
        // ImGuiButton is true on the frame the button is pressed; the resulting actions are posted
        // to the UI thread because they show dialogs.
        Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.DEBUG_RenderDebug) { _, _ ->

            // Buttons for the Subscriptions Engine
            if (Ivory_Java.Instance.Debug.ImGuiButton("Show Subs Engine product picker")) {
                PlatformHelper.Instance.GetActivity()?.let { activity ->
                    activity.runOnUiThread {
                        SubscriptionsEngine.getInstance(activity).showProductsPicker(activity)
                    }
                }
            }

            // Buttons for the Trumpet Module
            if (Ivory_Java.Instance.Debug.ImGuiButton("Show Trumpet debug menu")) {
                PlatformHelper.Instance.GetActivity()?.let { activity ->
                    activity.runOnUiThread {
                        TrumpetDebugMenu.getInstance(activity).showDialog(activity)
                    }
                }
            }

            false
        }
    }

    /**
     * Starts the consent process and calls the completion callback invoking the modules when the
     * consent process is complete.
     */
    @JvmStatic
    fun requestConsentAndInitializeModules(onCompletion: () -> Unit) {
        // If consent process is already completed we can instantly call the completion callback
        if (isConsentProcessCompleted) {
            // An already completed process runs the callback synchronously on the caller's thread.
            onCompletion.invoke()
            return
        }

        // Add the callback to the list of callbacks to invoke when the consent process is complete
        consentCompletionCallbacks.add(onCompletion)

        // If the consent process is already in progress we don't need to do anything
        if (consentInProgress) return

        // Start the consent process
        consentInProgress = true


        // When the consent process is complete we will invoke the completion callback on the main thread, and set
        // isConsentProcessCompleted to true
        val activity = PlatformHelper.Instance.GetActivity()
        // The context is captured when the process starts; with no current activity it stays null
        // for the whole completion block.
        val context = activity?.applicationContext
        // Together with the early returns above, this starts the consent process at most once per
        // process.
        PlatformHelper.Instance.StartConsentProcess { _ ->
            mainThread.post {
                // The flags flip before the callbacks run, so a callback that calls this method
                // again is invoked at once instead of being queued.
                consentInProgress = false
                isConsentProcessCompleted = true

                // A null context initializes ads without the AdsEngine check.
                if (context == null || AdsEngine.canShowAds(context)) {
                    Ivory_Java.Instance.Ads.Initialize()
                }
                Ivory_Java.Instance.Analytics.Initialize()
                // Notifications are set up after ads and analytics; with a null context, incoming
                // messages are dropped by the listener.
                setupNotifications(context)

                // Notify all waiting callbacks.
                for (callback in consentCompletionCallbacks) callback.invoke()
                consentCompletionCallbacks.clear()
            }
        }
    }

    private fun setupNotifications(context: Context?) {
        // Initializes Ivory notifications
        Ivory_Java.Instance.Notifications.Initialize()

        // Listens for incoming Ivory notifications
        Ivory_Java.Instance.Events.AddSystemEventListener(Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Received) { _, jsonParams ->
            if (context == null) return@AddSystemEventListener
            val notification = NotificationHelper.parseMessage(jsonParams) ?: return@AddSystemEventListener
            var intent: Intent? = null
            val category = notification.category

            // If the notification category is set, an intent is resolved for it, falling back to
            // the notification helper's intent for that category.
            if (category?.isNotBlank() == true){
                // The IntentResolver result is preferred, and NotificationHelper's intent for the
                // category is used only when that is null.
                intent = IntentResolver.resolveIntent(context, category) ?: NotificationHelper.buildIntent(context, category)
            }

            // Without an intent from the category, the main screen is opened.
            if (intent == null) {
                intent = Intent(context, Melrolin::class.java)
                val deepLink = notification.deepLink
                // A deep link containing "featured-podcasts" opens the main screen with the
                // featured podcasts action.
                if (deepLink?.contains("featured-podcasts") == true) {
                    intent.action = "ACTION_SHOW_FEATURED_PODCASTS"
                }
            }

            NotificationHelper.showNotification(
                context,
                notification,
                R.drawable.app_icon_notification_logo_new,
                context.resources.getColor(R.color.theme_classic_accent),
                intent,
                43
            )
        }
    }
}
