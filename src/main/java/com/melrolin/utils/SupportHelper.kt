/*
 * Builds a support email whose subject is the app name and whose content holds the purchases
 * stored in preferences and the Ivory user id, then passes it to EmailHelper to send.
 */
package com.melrolin.utils

import android.content.Context
import com.torverel.ivorysdk.core.Ivory_Java
import com.melrolin.R
import com.melrolin.settings.PrefUtils
import io.torverel.commons.android.EmailHelper

object SupportHelper {

    @JvmStatic
    fun contactSupport(context: Context) {
        val ownedPurchases = PrefUtils.getOwnedPurchasesAsList(context)
        val playerId = Ivory_Java.Instance.UserProfile.GetUserId()
        val subject: String = context.getString(R.string.app_name)
        val mailBody = EmailHelper.EmailContent(subject, null, ownedPurchases, playerId)

        EmailHelper.sendEmail(context, "contact@mail.example", mailBody)
    }

}
