/*
 * Keeps a process-wide list of blacklisted feed substrings and uses it to block imports, filter
 * search results and remove matching subscriptions. initialize parses a comma-separated list. When
 * the list's hash changes, a disk thread stores matching subscribed feeds as pending removal and
 * posts BlacklistedContentUpdated. checkPendingContentRemoval later shows a dialog listing them
 * that cannot be dismissed. Confirming deletes their channel rows in the background, and only
 * feeds that could not be deleted stay pending.
 */
package com.melrolin.blacklist

import android.app.Activity
import android.content.Context

import com.melrolin.R
import com.melrolin.database.DB
import com.melrolin.repository.QueryHelper
import com.melrolin.settings.PrefUtils
import com.melrolin.subscribe.search.SearchSeries
import com.melrolin.utils.AppExecutors
import com.melrolin.utils.Events

import dialogs.DialogFactory

import de.greenrobot.event.EventBus

object FeedsBlacklistManager {

	var blacklistedFeeds: List<String> = emptyList()

	/**
	 * Returns false when the uri contains any blacklisted feed.
	 */
	@JvmStatic
	fun canImportFeed(uri: String?): Boolean {
		if (!uri.isNullOrEmpty() && blacklistedFeeds.isNotEmpty()) {
			for (feed in blacklistedFeeds) {
				// Matching uses substrings, so one entry blocks every uri that contains it. A null
				// or empty uri, or an empty list, is always allowed.
				if (uri.contains(feed)) {
					return false
				}
			}
		}
		return true
	}

	private fun checkBlacklistedContent(context: Context, blacklistText: String) {

		val blacklistHash = blacklistText.hashCode()
		val existingHash = PrefUtils.getFeedsBlacklistHashcode(context)
		// The hash of the raw text marks a change, so added spaces or a new order also count. The
		// hash is saved even when nothing matches, so each new list is scanned only once.
		if (blacklistText.hashCode() != existingHash) {
			// Takes a snapshot so the background task uses the list parsed in this initialize
			// call.
			val blacklist = blacklistedFeeds
			AppExecutors.getINSTANCE().getDiskIO().execute {
				val subscribedFeeds = QueryHelper.getSubscriptionsFeeds(context)
				val blacklistedSubscriptionFeeds = subscribedFeeds
					.filter { blacklist.any { blFeed -> it.contains(blFeed) } }
				if (blacklistedSubscriptionFeeds.isNotEmpty()) {
					PrefUtils.setBlacklistedFeedsToBeRemoved(context, blacklistedSubscriptionFeeds.toSet())
					EventBus.getDefault().post(Events.BlacklistedContentUpdated())
				}
				PrefUtils.setFeedsBlacklistHashcode(context, blacklistHash)
			}
		}
	}

	@JvmStatic
	fun checkPendingContentRemoval(activity: Activity) {
		val blacklistedFeeds = PrefUtils.getBlacklistedFeedsToBeRemoved(activity)
		// A finishing activity cannot show the dialog, so the pending set is kept for a later
		// call.
		if (blacklistedFeeds.isNullOrEmpty() || activity.isFinishing) {
			return
		}
		val message = StringBuilder(activity.getString(R.string.blacklisted_content_message))
		for (feed in blacklistedFeeds) {
			message.append("\n")
				.append(feed)
		}
		DialogFactory.DialogBuilder(activity)
			.cancelable(false)
			.content(message.toString())
			.positiveText(R.string.blacklisted_content_remove)
			.onPositive { _, _ -> removeBlacklistedContent(activity.applicationContext, blacklistedFeeds) }
			.show()
	}

	private fun removeBlacklistedContent(context: Context, blacklistedFeeds: Set<String>) {
		AppExecutors.getINSTANCE().getThreads(1).execute {
			val notRemovedBlacklistedFeeds = LinkedHashSet<String>()
			for (feed in blacklistedFeeds) {
				val deletedRows = context.contentResolver.delete(DB.Channel.CONTENT_URI,
					"ch_feedlink =?", arrayOf(feed))
				// Zero deleted rows keeps the feed pending, so it is listed again the next time
				// the dialog appears.
				if (deletedRows == 0) {
					notRemovedBlacklistedFeeds.add(feed)
				}
			}
			if (notRemovedBlacklistedFeeds.isNotEmpty()) {
				PrefUtils.setBlacklistedFeedsToBeRemoved(context, notRemovedBlacklistedFeeds)
			} else {
				PrefUtils.setBlacklistedFeedsToBeRemoved(context, null)
			}
		}
	}

	fun initialize(context: Context, commaSeparatedBlacklist: String) {

		blacklistedFeeds = if (commaSeparatedBlacklist.isNotEmpty()) {
			// Drops spaces and empty entries: " a, ,b" becomes [a, b].
			commaSeparatedBlacklist.split(",").map { it.trim() }.filter { it.isNotEmpty() }
		} else {
			emptyList()
		}
		checkBlacklistedContent(context, commaSeparatedBlacklist)
	}

	@JvmStatic
	fun filterSearchSeries(searchSeries: MutableList<SearchSeries>?) {
		if (!searchSeries.isNullOrEmpty() && blacklistedFeeds.isNotEmpty()) {
			val blacklist = blacklistedFeeds
			val filtered = searchSeries.filter { !blacklist.any { bl -> it.url.contains(bl) } }

			// The caller's list is rewritten in place, and only when an entry was removed.
			if (filtered.size != searchSeries.size) {
				searchSeries.clear()
				searchSeries.addAll(filtered)
			}
		}
	}

	private fun debugLog(message: String) {
	}
}
