/*
 * Plain stand-in for the in-app message library's entry point. There is no promo server here: a
 * refresh fetches no messages; the app's description and providers are kept.
 */
package promo

import android.app.Application
import android.content.Context
import com.torverel.trumpet.model.App
import core.Trumpet
import tracking.TrumpetTrackingProvider
import util.AppExecutors

class PromoManager private constructor(private val application: Application) {

    private var app: App? = null
    private var adsProvider: AdsProvider? = null

    fun context(): Context = application

    fun start(application: Application, app: App, trackingProvider: TrumpetTrackingProvider, adsProvider: AdsProvider) {
        this.app = app
        this.adsProvider = adsProvider
        Trumpet.getInstance(application).trackingProvider = trackingProvider
    }

    /** Fetches the messages: no promo server sends any, so the load ends with none. */
    fun refresh() {
        val trumpet = Trumpet.getInstance(application)
        AppExecutors.instance.main().execute { trumpet.emit { onPromosLoaded() } }
    }

    fun updatePremiumStatus(hasAdsDisabled: Boolean) {
        app?.hasAdsDisabled = hasAdsDisabled
    }

    companion object {
        private var instance: PromoManager? = null

        @JvmStatic
        fun setup(application: Application) {
            if (instance == null) instance = PromoManager(application)
        }

        @JvmStatic
        fun getInstance(): PromoManager = checkNotNull(instance) { "PromoManager.setup was not called" }
    }
}
