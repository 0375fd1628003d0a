/*
 * Decides when to auto-show the featured podcasts dialog, storing the next allowed time in
 * preferences as the midnight that starts a coming Monday.
 */
package com.melrolin.sponsored

import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.melrolin.config.RemoteConfig
import com.melrolin.settings.PrefUtils
import com.melrolin.utils.Misc

import java.util.Calendar

object FeaturedPodcastsHelper {
    // Returns true if Featured Podcasts dialog was shown
    @JvmStatic
    fun maybeShowFeaturedPodcasts(activity: FragmentActivity): Boolean {
        val scheduledTimestamp = PrefUtils.getFeaturedPodcastsAutoShowAfterTimestamp(activity)
        // With no stored timestamp the first call only schedules and never shows the dialog.
        if (scheduledTimestamp <= 0) {
            scheduleFeaturedPodcastsAutoShow(activity)
            return false
        }

        // When not yet due or offline, the schedule is kept, so a later call retries.
        if (System.currentTimeMillis() < scheduledTimestamp || !Misc.isOnline(activity)) {
            return false
        }

        // Rescheduled before the remote config check, so a disabled flag still moves the next try
        // to the following Monday.
        scheduleFeaturedPodcastsAutoShow(activity)

        if (!RemoteConfig.isAutoShowFeaturedPodcasts) {
            return false
        }

        showFeaturedPodcasts(activity)
        return true
    }

    private fun scheduleFeaturedPodcastsAutoShow(context: Context) {
        val today = Calendar.getInstance()
        if (today[Calendar.DAY_OF_WEEK] == Calendar.MONDAY) {
            // If today is Monday - skip today
            today.add(Calendar.DAY_OF_MONTH, 1)
        }

        // Example: on a Monday this lands on the next Monday, and on a Sunday it lands on the next
        // day.
        while (today[Calendar.DAY_OF_WEEK] != Calendar.MONDAY) {
            today.add(Calendar.DAY_OF_MONTH, 1)
        }

        // Clearing the time makes the dialog due as soon as that Monday begins in local time.
        today[Calendar.HOUR_OF_DAY] = 0
        today[Calendar.MINUTE] = 0
        today[Calendar.SECOND] = 0
        today[Calendar.MILLISECOND] = 0

        PrefUtils.setFeaturedPodcastsAutoShowAfterTimestamp(context, today.timeInMillis)
    }

    @JvmStatic
    fun showFeaturedPodcasts(activity: FragmentActivity) {
        FeaturedPodcastsDialogFragment().show(activity.supportFragmentManager, "FeaturedPodcastsDialogFragment")
    }
}
