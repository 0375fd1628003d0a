/*
 * Answers premium status: a member if the stored premium flag, App.PRO_VERSION or
 * PrefUtils.isMelrolinProInstalled holds, and a subscriber only by the stored flag.
 */
package com.melrolin.premium

import android.content.Context

import com.melrolin.App
import com.melrolin.settings.PrefUtils

object MembershipUtils {

    @JvmStatic
    fun isPremiumMember(context: Context): Boolean {
        return PrefUtils.isPremiumUser(context) || App.PRO_VERSION || PrefUtils.isMelrolinProInstalled(context)
    }

    @JvmStatic
    fun isPremiumSubscriber(context: Context): Boolean {
        return PrefUtils.isPremiumUser(context)
    }
}
