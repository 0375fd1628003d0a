/*
 * Handles the broadcast sent after this app's own package is replaced and, if onboarding is not
 * yet recorded as passed, sets that flag through PrefUtils; other actions and null arguments do
 * nothing.
 */
package com.melrolin.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.melrolin.settings.PrefUtils

class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            if (Intent.ACTION_MY_PACKAGE_REPLACED == intent.action) {
                if (!PrefUtils.isPassedOnboarding(context)) {
                    PrefUtils.setPassedOnboarding(context,
                            true)
                }
            }
        }
    }

}
