/* Plain stand-in for the in-app message library's impression tracker: hands impressions to the app's tracking provider. */
package tracking

import android.os.Bundle
import com.torverel.trumpet.model.Promo
import core.Trumpet

class ImpressionTracker internal constructor(private val trumpet: Trumpet) {

    fun trackImpression(promo: Promo, positionPercent: Int) {
        trumpet.trackingProvider?.trackTrumpetEvent("trumpet_impression", Bundle().apply {
            putString("promo_id", promo.id)
            putInt("position_percent", positionPercent)
        })
    }

    fun track(promo: Promo, source: ImpressionSource, placement: String) {
        trumpet.trackingProvider?.trackTrumpetEvent("trumpet_promo_shown", Bundle().apply {
            putString("promo_id", promo.id)
            putString("source", source.name.lowercase())
            putString("placement", placement)
        })
    }
}
