/*
 * Decides when to ask the user to rate the app, then starts the ask. Each askRate* entry point
 * gathers its per-trigger display count, the last prompt and crash times, and a usage count. It
 * passes them to a matching canAskRate* predicate and calls requestRating on success. Three entry
 * points run a cheap count check on the caller's thread, read the rest on the disk executor and
 * post requestRating back to the main thread. askRateEpisodeDownloaded does all its reads inline.
 * requestRating either shows the AskRateDialogFragment pre-prompt or, if the user already
 * confirmed in it, goes straight to the Play in-app review flow.
 */
package com.melrolin.ratings

import android.app.Activity

import androidx.annotation.VisibleForTesting
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.melrolin.repository.QueryHelper
import com.melrolin.settings.PrefUtils
import com.melrolin.utils.AppExecutors
import com.melrolin.utils.DialogUtils

import logging.Logger

object AskRateHelper {
    /**
     * These trigger names are passed to the dialog, and AskRateDialogPresenter.rateDisplayed
     * matches them to choose which display counter to raise.
     */
    object Trigger {
        const val SUBSCRIBED_TO_SERIES = "SUBSCRIBED_TO_SERIES"
        const val EPISODE_DOWNLOADED = "EPISODE_DOWNLOADED"
        const val PLAYBACK_STARTED = "PLAYBACK_STARTED"
        const val ADD_TO_STREAM_PLAYLIST = "ADD_TO_STREAM_PLAYLIST"
    }

    /**
     * Callers that read on the disk executor post this to the main thread, because it shows a
     * dialog or starts the review flow. The confirmed flag is read by the caller beforehand, so a
     * change made in between is not seen here.
     */
    private fun requestRating(activity: FragmentActivity, isRateAppConfirmedInPrePrompt: Boolean, ratePromptTrigger: String
    ) {
        Logger.root.withTag("AskRateHelper")
                .log("requestRating: %s", ratePromptTrigger)
        if (isRateAppConfirmedInPrePrompt) {
            requestInAppReview(activity)
        } else {
            val askRateDialogFragment = AskRateDialogFragment.newInstance(ratePromptTrigger)
            DialogUtils.showDialog(askRateDialogFragment, "AskRateDialogFragment", activity)
        }
    }

    /**
     * A null activity is a no-op. The display count is read on the calling thread, so a trigger
     * already shown twice returns without scheduling disk work. The same value is passed again
     * into canAskRateSubscribedToSeries, which repeats the check.
     */
    fun askRateSubscribedToSeries(activity: FragmentActivity?) {
        if (activity == null) return

        // If we've asked on this trigger point before, then don't want to ask again
        val ratePromptDisplayCountForSubscribeTrigger = PrefUtils.getRatePromptSubscribedToSeriesDisplayCount(activity)
        if (canDisplayRatePromptAgainForSubscribeTrigger(ratePromptDisplayCountForSubscribeTrigger)) {
            // The subscription count comes from QueryHelper, so the reads run on the disk
            // executor. The activity is captured here and used later on the main thread.
            AppExecutors.getINSTANCE().diskIO.execute {
                val appContext = activity.applicationContext
                val isRateAppConfirmedInPrePrompt = PrefUtils.isRateAppConfirmedInPrePrompt(appContext)
                if (canAskRateSubscribedToSeries(
                                PrefUtils.getRatePromptDisplayTimestamp(appContext),
                                PrefUtils.getLastAppCrashTimestamp(appContext),
                                QueryHelper.getNumberOfSubscriptions(appContext),
                                ratePromptDisplayCountForSubscribeTrigger
                        )) AppExecutors.getINSTANCE().mainThread.execute { requestRating(activity, isRateAppConfirmedInPrePrompt, Trigger.SUBSCRIBED_TO_SERIES) }
            }
        }
    }

    /**
     * Unlike the other triggers, every read happens on the calling thread with no pre-check or
     * executor hop, and requestRating is called directly.
     */
    fun askRateEpisodeDownloaded(activity: FragmentActivity?) {
        if (activity == null) return

        val appContext = activity.applicationContext
        val isRateAppConfirmedInPrePrompt = PrefUtils.isRateAppConfirmedInPrePrompt(appContext)
        if (canAskRateEpisodeDownloaded(
                        PrefUtils.getRatePromptDisplayTimestamp(appContext),
                        PrefUtils.getLastAppCrashTimestamp(appContext),
                        PrefUtils.getDownloadsCountSinceAppInstall(appContext),
                        PrefUtils.getRatePromptEpisodeDownloadedDisplayCount(appContext)
                )) requestRating(activity, isRateAppConfirmedInPrePrompt, Trigger.EPISODE_DOWNLOADED)
    }

    /**
     * This has the same shape as askRateSubscribedToSeries, but the pre-check allows only one
     * display (count below 1). The usage count is the number of episodes with play progress.
     */
    fun askRatePlaybackStarted(activity: FragmentActivity?) {
        if (activity == null) return

        // If we've asked on this trigger point before, then don't want to ask again
        val ratePromptDisplayCountForPlayTrigger = PrefUtils.getRatePromptPlaybackStartedDisplayCount(activity)
        if (canDisplayRatePromptAgainForPlaybackTrigger(ratePromptDisplayCountForPlayTrigger)) {
            AppExecutors.getINSTANCE().diskIO.execute {
                val appContext = activity.applicationContext
                val isRateAppConfirmedInPrePrompt = PrefUtils.isRateAppConfirmedInPrePrompt(appContext)
                if (canAskRatePlaybackStarted(
                                PrefUtils.getRatePromptDisplayTimestamp(appContext),
                                PrefUtils.getLastAppCrashTimestamp(appContext),
                                QueryHelper.getNumberOfEpisodesWithPlayProgress(appContext),
                                ratePromptDisplayCountForPlayTrigger
                        )) {
                    AppExecutors.getINSTANCE().mainThread.execute {
                        requestRating(activity, isRateAppConfirmedInPrePrompt, Trigger.PLAYBACK_STARTED)
                    }
                }
            }
        }
    }

    /**
     * This has the same shape again, with one display allowed, gated on the number of episodes in
     * the streams playlist.
     */
    fun askRateEpisodeAddedToStreamPlaylist(activity: FragmentActivity?) {
        if (activity == null) return

        // If we've asked on this trigger point before, then don't want to ask again
        val ratePromptDisplayCountForAddToStreamPlaylistTrigger = PrefUtils.getRatePromptAddToStreamPlaylistDisplayCount(activity)
        if (canDisplayRatePromptAgainForAddToStreamPlayListTrigger(ratePromptDisplayCountForAddToStreamPlaylistTrigger)) {
            AppExecutors.getINSTANCE().diskIO.execute {
                val appContext = activity.applicationContext
                val isRateAppConfirmedInPrePrompt = PrefUtils.isRateAppConfirmedInPrePrompt(appContext)
                if (canAskRateEpisodeAddedToStreamList(
                                PrefUtils.getRatePromptDisplayTimestamp(appContext),
                                PrefUtils.getLastAppCrashTimestamp(appContext),
                                QueryHelper.getNumberOfEpisodesInStreamsPlaylist(appContext),
                                ratePromptDisplayCountForAddToStreamPlaylistTrigger
                        )) {
                    AppExecutors.getINSTANCE().mainThread.execute {
                        requestRating(activity, isRateAppConfirmedInPrePrompt, Trigger.ADD_TO_STREAM_PLAYLIST)
                    }
                }
            }
        }
    }

    /**
     * These limits apply to the counters stored in prefs. The subscribe trigger may be shown twice
     * (counts 0 and 1 pass), while each other trigger may be shown once.
     */
    private fun canDisplayRatePromptAgainForAddToStreamPlayListTrigger(ratePromptDisplayCountForAddToStreamPlaylistTrigger: Int): Boolean {
        return ratePromptDisplayCountForAddToStreamPlaylistTrigger < 1
    }

    private fun canDisplayRatePromptAgainForDownloadTrigger(ratePromptDisplayCountForEpisodeDownloadedTrigger: Int): Boolean {
        return ratePromptDisplayCountForEpisodeDownloadedTrigger < 1
    }

    private fun canDisplayRatePromptAgainForPlaybackTrigger(ratePromptDisplayCountForPlayTrigger: Int): Boolean {
        return ratePromptDisplayCountForPlayTrigger < 1
    }

    private fun canDisplayRatePromptAgainForSubscribeTrigger(ratePromptDisplayCountForSubscribeTrigger: Int): Boolean {
        return ratePromptDisplayCountForSubscribeTrigger < 2
    }

    /**
     * Both gaps are whole hours from integer division, truncated toward zero, and each must be at
     * least 48. For example, a prompt 47.9 hours ago gives 47 and blocks. A stored timestamp of 0
     * gives hundreds of thousands of hours and passes. A timestamp later than now gives a negative
     * gap and blocks.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun canAskRate(lastRatePromptDisplayTimestamp: Long, lastCrashTimestamp: Long): Boolean {
        // Two days, in hours
        val twodays = 24 * 2
        // Number of hours since we last asked for a rating
        val timeSinceLastPromptHours = ((System.currentTimeMillis() - lastRatePromptDisplayTimestamp) / 3600000L).toInt()
        // The crash gap follows the same rule, so a crash within the last two days blocks every
        // trigger regardless of counts.
        val timeSinceLastCrashHours = ((System.currentTimeMillis() - lastCrashTimestamp) / 3600000L).toInt()

        return timeSinceLastPromptHours >= twodays && timeSinceLastCrashHours >= twodays
    }

    /**
     * This asks only when the subscription count is an exact multiple of 10 (10, 20 and so on; a
     * count of 0 also passes, since 0 % 10 == 0), the subscribe display count is below 2, and both
     * 48-hour gaps hold. The && chain stops at the first false test.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun canAskRateSubscribedToSeries(lastRatePromptDisplayTimestamp: Long,
                                     lastCrashTimestamp: Long, subscriptionsCount: Int,
                                     ratePromptDisplayCountForSubscribeTrigger: Int): Boolean {
        return (subscriptionsCount % 10 == 0) && canDisplayRatePromptAgainForSubscribeTrigger(ratePromptDisplayCountForSubscribeTrigger) && canAskRate(lastRatePromptDisplayTimestamp, lastCrashTimestamp)
    }

    /**
     * This needs at least 5 downloads since install, no earlier display for this trigger, and both
     * 48-hour gaps. For example, 5 downloads with count 0 and a last prompt three days ago passes,
     * while 4 downloads fails on the first test.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun canAskRateEpisodeDownloaded(lastRatePromptDisplayTimestamp: Long,
                                    lastCrashTimestamp: Long,
                                    downloadsCountSinceAppInstall: Int,
                                    ratePromptDisplayCountForEpisodeDownloadedTrigger: Int
    ): Boolean {
        return downloadsCountSinceAppInstall >= 5 && canDisplayRatePromptAgainForDownloadTrigger(ratePromptDisplayCountForEpisodeDownloadedTrigger) && canAskRate(lastRatePromptDisplayTimestamp, lastCrashTimestamp)
    }

    /**
     * The threshold is 25 episodes with play progress; otherwise the rules match the download
     * trigger.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun canAskRatePlaybackStarted(lastRatePromptDisplayTimestamp: Long,
                                  lastCrashTimestamp: Long,
                                  playedEpisodesCount: Int,
                                  ratePromptDisplayCountForPlayTrigger: Int
    ): Boolean {
        return playedEpisodesCount >= 25 && canDisplayRatePromptAgainForPlaybackTrigger(ratePromptDisplayCountForPlayTrigger) && canAskRate(lastRatePromptDisplayTimestamp, lastCrashTimestamp)
    }

    /**
     * The threshold is 2 episodes in the streams playlist, with at most one display.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun canAskRateEpisodeAddedToStreamList(lastRatePromptDisplayTimestamp: Long,
                                           lastCrashTimestamp: Long,
                                           episodeInStreamPlaylistCount: Int,
                                           ratePromptDisplayCountForAddToStreamPlaylistTrigger: Int): Boolean {
        return episodeInStreamPlaylistCount >= 2 && canDisplayRatePromptAgainForAddToStreamPlayListTrigger(ratePromptDisplayCountForAddToStreamPlaylistTrigger) && canAskRate(lastRatePromptDisplayTimestamp, lastCrashTimestamp)
    }

    /**
     * This requests a ReviewInfo from the Play review manager asynchronously and launches the
     * review flow only when that request succeeds. On failure nothing is shown and no error is
     * surfaced. The Play library, not this code, decides whether the review sheet actually
     * appears.
     */
    fun requestInAppReview(
            activity: Activity
    ) {
        val manager = ReviewManagerFactory.create(
                activity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                manager.launchReviewFlow(activity, reviewInfo)
            }
        }
    }
}
