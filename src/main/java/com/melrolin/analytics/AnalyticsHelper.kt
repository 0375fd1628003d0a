/*
 * Forwards named analytics events, with an optional Bundle of parameters, to
 * Ivory_Java.AnalyticsHelper. It also provides helpers with fixed event names for the notification
 * prompt and the menu button.
 */
package com.melrolin.analytics

import android.content.Context
import android.os.Bundle

import com.torverel.ivorysdk.core.Ivory_Java

object AnalyticsHelper {

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, parameters: Bundle? = null) {
        if (parameters != null) {
            Ivory_Java.AnalyticsHelper.LogEvent(name, parameters)
        } else {
            Ivory_Java.AnalyticsHelper.LogEvent(name)
        }
    }

    @JvmStatic
    fun notificationsPermissionPromptDisplayed() = logEvent("push_prompt")

    @JvmStatic
    fun notificationsPermissionNotAllowed() = logEvent("push_prompt_not_enabled")

    @JvmStatic
    fun notificationsPermissionAllowed() = logEvent("push_prompt_allow")

    @JvmStatic
    fun menuTrumpetButtonClicked(context: Context) {
        // The event carries this app's package name as source_app.
        val params = Bundle()
        params.putString("source_app", context.packageName)
        logEvent("trumpet_side_menu_button", params)
    }
}
