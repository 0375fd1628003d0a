/*
 * Supplies the AdsProvider contract by passing consent to IvoryHelper, ad eligibility to AdsEngine
 * and banner creation to BannerAdContainer. Banners handed out minus cleanUp calls are tallied, so
 * isBannerAdInterceptedByTrumpet stays true while that tally is above zero.
 */
package com.melrolin.trumpet

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.torverel.ivorysdk.core.Ivory_Java
import com.melrolin.ads.AdsEngine
import com.melrolin.ads.BannerAdContainer
import com.melrolin.utils.IvoryHelper
import promo.AdsProvider

class TrumpetAdsProvider(private val context: Context) : AdsProvider {
    private var interceptedBannerAdsCount = 0

    val isBannerAdInterceptedByTrumpet: Boolean
        get() = interceptedBannerAdsCount > 0

    override fun ensureAdsConsent(onConsentProvided: () -> Unit) {
        IvoryHelper.requestConsentAndInitializeModules(onConsentProvided)
    }

    override fun isAdsEnabled(): Boolean {
        return AdsEngine.canShowAds(context)
    }

    override fun getShowAdsInExpandedScreen(): Boolean {
        return true
    }

    override fun provideBannerAd(context: Context, parent: ViewGroup): View {
        // Each banner raises the count by one, and each cleanUp lowers it by one.
        interceptedBannerAdsCount++
        val bannerAdContainer = BannerAdContainer(context)
        bannerAdContainer.init()
        bannerAdContainer.setLightMode()
        return bannerAdContainer
    }

    override fun refreshAd(bannerAd: View) {
        // The safe cast makes views that are not BannerAdContainer a silent no-op.
        val bannerAdContainer = bannerAd as? BannerAdContainer
        bannerAdContainer?.invalidateAd()
    }

    override fun cleanUp() {
        interceptedBannerAdsCount--
    }

    override fun provideConsentJsForWebView(): String {
        return Ivory_Java.Instance.Consents.GetConsentJSForWebView()
    }
}
