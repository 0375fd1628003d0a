/*
 * Reports whether the package com.melrolin is installed by asking PackageManager for its info. A
 * NameNotFoundException means it is not installed.
 */
package com.melrolin.utils

import android.content.Context
import android.content.pm.PackageManager

object DeviceAppsUtils {
    @JvmStatic
    fun isMelrolinProInstalled(context: Context): Boolean {
        val pm = context.packageManager
        return try {
            pm.getPackageInfo("com.melrolin", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
