/*
 * Plain stand-in for the in-app message library's core. There is no promo server here, so it holds
 * no messages; listeners are kept and told what happens, and seen messages are remembered.
 */
package core

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.ui.newsfeed.TrumpetNewsfeedActivity
import tracking.TrumpetTrackingProvider
import tracking.ImpressionTracker
import java.util.concurrent.CopyOnWriteArraySet

class Trumpet private constructor(context: Context) {

    interface TrumpetListener {
        fun onNewsfeedDisplayed()
        fun onNewsfeedDismissed()
        fun onExpandedScreenDisplayed()
        fun onExpandedScreenDismissed()
        fun onCarouselEmptyState()
        fun onNewsfeedEmptyState()
        fun onPromosLoaded()
        fun onPromosFailedToLoad()
        fun onNotificationBadgeDisplayed()
        fun onNotificationBadgeDismissed()
        fun onCarouselDisplayed()
    }

    private val prefs = context.getSharedPreferences("trumpet", Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArraySet<TrumpetListener>()
    internal var trackingProvider: TrumpetTrackingProvider? = null

    val impressionTracker = ImpressionTracker(this)

    /** The messages held: none, as no promo server sends any. */
    fun loadMessages(): List<Promo> = emptyList()

    fun hasUnseenNotifications(): Boolean {
        val seen = prefs.getStringSet(KEY_SEEN, emptySet())!!
        return loadMessages().any { it.id !in seen }
    }

    /** Marks every message held as seen. */
    fun reset() {
        if (!hasUnseenNotifications()) return
        val seen = prefs.getStringSet(KEY_SEEN, emptySet())!! + loadMessages().map { it.id }
        prefs.edit().putStringSet(KEY_SEEN, seen).apply()
        emit { onNotificationBadgeDismissed() }
    }

    fun showNewsfeed(activity: FragmentActivity, placement: String) {
        activity.startActivity(Intent(activity, TrumpetNewsfeedActivity::class.java).putExtra(EXTRA_PLACEMENT, placement))
    }

    fun addListener(listener: TrumpetListener) {
        listeners += listener
    }

    fun removeListener(listener: TrumpetListener) {
        listeners -= listener
    }

    fun emit(event: TrumpetListener.() -> Unit) {
        listeners.forEach(event)
    }

    companion object {
        internal const val EXTRA_PLACEMENT = "trumpet_placement"
        private const val KEY_SEEN = "seen_ids"

        @Volatile
        private var instance: Trumpet? = null

        @JvmStatic
        fun getInstance(context: Context): Trumpet = instance ?: synchronized(this) {
            instance ?: Trumpet(context.applicationContext).also { instance = it }
        }
    }
}
