/*
 * Base for the app's activities: it sets the theme before the platform builds the screen and
 * listens on the default EventBus from onCreate to onDestroy. It also keeps isPaused in step with
 * the lifecycle. The event handlers check isPaused, so rating prompts and blacklist cleanup start
 * only from a screen that is not paused. onStart consumes a one-shot flag set when the upgrade
 * screen closes.
 */
package com.melrolin

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melrolin.blacklist.FeedsBlacklistManager
import com.melrolin.email.EmailCollectionHelper
import com.melrolin.premium.PremiumUpgradeActivity
import com.melrolin.ratings.AskRateHelper
import com.melrolin.settings.PrefUtils
import com.melrolin.utils.Events
import de.greenrobot.event.EventBus

abstract class BaseActivity : AppCompatActivity() {

    /**
     * True from onPause until onResume or onNewIntent. The bus stays registered while paused, so
     * this flag is what keeps the handlers quiet in the background.
     */
    var isPaused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val isDialogActivity = this is DialogStyleActivity
        // Applied before super.onCreate so the theme is in place before the window and views
        // exist; DialogStyleActivity subclasses get the dialog variant.
        setTheme(PrefUtils.getAppTheme(applicationContext, isDialogActivity))
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        this.isPaused = false
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun onEventMainThread(event: Events.PlaybackStarted) {
        if (!this.isPaused) {
            AskRateHelper.askRatePlaybackStarted(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.isPaused = false
    }

    override fun onPause() {
        this.isPaused = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        this.isPaused = false
    }

    override fun onStart() {
        super.onStart()
        // Don't show discount screen in upgrade activity
        if (this !is PremiumUpgradeActivity) {
            // check if upgrade screen was closed in order to show discount offer
            if (PrefUtils.getFlagUpgradeScreenClosed(this)) {
                // Cleared before the offer check, so one close of the upgrade screen leads to at
                // most one check.
                PrefUtils.setFlagUpgradeScreenClosed(this, false)
                EmailCollectionHelper.maybeShowDiscountOffer(this)
            }
        }
    }

    fun onEventMainThread(event: Events.SubscribedToSeries) {
        if (!this.isPaused) {
            AskRateHelper.askRateSubscribedToSeries(this)
        }
    }

    fun onEventMainThread(event: Events.DownloadCompleted) {
        if (!this.isPaused) {
            AskRateHelper.askRateEpisodeDownloaded(this)
        }
    }

    fun onEventMainThread(event: Events.EpisodeAddedToStreamPlaylist) {
        if (!this.isPaused) {
            AskRateHelper.askRateEpisodeAddedToStreamPlaylist(this)
        }
    }

    fun onEventMainThread(event: Events.BlacklistedContentUpdated) {
        if (!this.isPaused) {
            FeedsBlacklistManager.checkPendingContentRemoval(this)
        }
    }
}
