/*
 * Passes Trumpet tracking events unchanged to AnalyticsHelper and records Trumpet API errors in
 * Crashlytics as exceptions, but only with performance consent; without consent the errors are
 * dropped.
 */
package com.melrolin.trumpet

import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melrolin.analytics.AnalyticsHelper
import com.melrolin.utils.IvoryHelper
import tracking.TrumpetTrackingProvider

object TrumpetAnalyticsProvider : TrumpetTrackingProvider {
    override fun trackTrumpetEvent(event: String, params: Bundle) {
        AnalyticsHelper.logEvent(event, params)
    }

    override fun trackTrumpetApiError(errorMessage: String) {
        if (IvoryHelper.hasPerformanceConsent) {
            FirebaseCrashlytics.getInstance().recordException(Exception(errorMessage))
        }
    }
}
