/*
 * Records the outcome of the rating pre-prompt in preferences and passes the user's choice on.
 * rateDisplayed stores the display time and raises a per-trigger counter that AskRateHelper reads
 * to limit repeat prompts. rateTheApp sets the confirmed flag and starts the in-app review.
 * contactSupport hands off to SupportHelper.
 */
package com.melrolin.ratings

import android.app.Activity
import android.content.Context
import android.text.TextUtils

import com.melrolin.settings.PrefUtils
import com.melrolin.utils.SupportHelper

import logging.Logger

class AskRateDialogPresenter(private val context: Context, private val trigger: String?) {
    fun rateDisplayed() {
        // The timestamp is written before the trigger check, so even a null, empty or unrecognised
        // trigger restarts the 48-hour wait enforced by AskRateHelper.canAskRate.
        PrefUtils.setRatePromptDisplayTimestamp(context, System.currentTimeMillis())
        if (!TextUtils.isEmpty(trigger)) {
            // Each branch reads its own counter and writes it back plus one. A trigger string that
            // matches none of the four constants changes no counter. For example, an
            // EPISODE_DOWNLOADED count of 0 becomes 1, after which
            // canDisplayRatePromptAgainForDownloadTrigger returns false.
            when (trigger) {
                AskRateHelper.Trigger.EPISODE_DOWNLOADED -> {
                    Logger.root.log("rateDisplayed: " + AskRateHelper.Trigger.EPISODE_DOWNLOADED)
                    PrefUtils.setRatePromptEpisodeDownloadedDisplayCount(context, PrefUtils.getRatePromptEpisodeDownloadedDisplayCount(context) + 1)
                }
                AskRateHelper.Trigger.PLAYBACK_STARTED -> {
                    Logger.root.log("rateDisplayed: " + AskRateHelper.Trigger.PLAYBACK_STARTED)
                    PrefUtils.setRatePromptPlaybackStartedDisplayCount(context, PrefUtils.getRatePromptPlaybackStartedDisplayCount(context) + 1)
                }
                AskRateHelper.Trigger.ADD_TO_STREAM_PLAYLIST -> {
                    Logger.root.log("rateDisplayed: " + AskRateHelper.Trigger.ADD_TO_STREAM_PLAYLIST)
                    PrefUtils.setRatePromptAddToStreamPlaylistDisplayCount(context, PrefUtils.getRatePromptAddToStreamPlaylistDisplayCount(context) + 1)
                }
                AskRateHelper.Trigger.SUBSCRIBED_TO_SERIES -> {
                    Logger.root.log("rateDisplayed: " + AskRateHelper.Trigger.SUBSCRIBED_TO_SERIES)
                    PrefUtils.setRatePromptSubscribedToSeriesDisplayCount(context, PrefUtils.getRatePromptSubscribedToSeriesDisplayCount(context) + 1)
                }
            }
        }
    }

    fun rateTheApp(activity: Activity) {
        // Once this flag is true, AskRateHelper.requestRating skips the dialog on later triggers
        // and goes straight to requestInAppReview.
        PrefUtils.setRateAppConfirmedInPrePrompt(context, true)
        AskRateHelper.requestInAppReview(activity)
    }

    fun contactSupport() {
        SupportHelper.contactSupport(context)
    }

}
