/* Plain stand-in for the in-app message library's ads hook, which the app implements. */
package promo

import android.content.Context
import android.view.View
import android.view.ViewGroup

interface AdsProvider {
    fun ensureAdsConsent(onConsentProvided: () -> Unit)
    fun isAdsEnabled(): Boolean
    fun getShowAdsInExpandedScreen(): Boolean
    fun provideBannerAd(context: Context, parent: ViewGroup): View
    fun refreshAd(bannerAd: View)
    fun cleanUp()
    fun provideConsentJsForWebView(): String
}
