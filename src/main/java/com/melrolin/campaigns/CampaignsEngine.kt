/*
 * Picks sponsored series to show from the campaigns held by CampaignsLoader. getTopSponsoredSeries
 * calls load first, takes the rank-1 campaigns, drops those whose series the user already
 * subscribes to, and draws up to two series with different ids by weight. getSponsoredSearchSeries
 * wraps that result for search. Every weighted draw repeats each campaign weight times in a list
 * and shuffles it, so a campaign's chance is its weight over the total weight.
 */
package com.melrolin.campaigns

import android.content.Context
import com.melrolin.campaigns.models.Campaign
import com.melrolin.campaigns.storage.CampaignsLoader
import com.melrolin.models.playerfm.Episode
import com.melrolin.models.playerfm.Series
import com.melrolin.repository.QueryHelper
import com.melrolin.subscribe.search.SearchSeries
import logging.Logger
import java.util.ArrayList
import java.util.Collections

/**
 * The context is passed on for loading campaigns and for subscription lookups.
 */
open class CampaignsEngine(val context: Context) {
    companion object {
        private const val TAG = "CampaignsEngine"
    }

    // A campaign's product is either a series or an episode of one
    val Campaign.series: Series
        get() = when (val product = product) {
            is Series -> product
            else -> (product as Episode).series
        }

    /**
     * Keeps the order from getTopSponsoredSeries, so the list holds at most two entries.
     */
    fun getSponsoredSearchSeries(): List<SearchSeries> {
        val list = ArrayList<SearchSeries>()
        val sponsoredSeries = getTopSponsoredSeries()
        sponsoredSeries.forEach {
            val series = SearchSeries.fromPlayerFMSeries(it)
            list.add(series)
        }
        return list
    }

    fun getTopSponsoredSeries(): List<Series> {
        // Ensures the loader holds campaigns before they are read by rank.
        load()
        val list = ArrayList<Series>()
        val campaignsForRank =
            CampaignsLoader.getInstance().getCampaignsForRank(1)
        if (campaignsForRank.isNullOrEmpty()) {
            Logger.root.withTag(TAG).log("getSponsoredSearchSeries: no campaigns")
            return list
        }
        // A series the user already subscribes to, matched by its currentURL, is not offered
        // again.
        val availableCampaigns =
            campaignsForRank.filter { !QueryHelper.isSubscribed(context, it.series.currentURL) }
        if (availableCampaigns.isEmpty()) {
            return list
        }
        var campaign = getWeightedRandomCampaign(availableCampaigns)
        campaign?.let { list.add(it.series) }
        // Removes every campaign whose series id matches the first pick, so the second draw cannot
        // return the same series, even when two campaigns share one.
        campaign = availableCampaigns.toMutableList().apply { removeAll { it.series.id == campaign?.series?.id } }
            .let { getWeightedRandomCampaign(it) }
        campaign?.let { list.add(it.series) }

        return list
    }

    /**
     * For example, with weights A=3 and B=1 the list becomes A,A,A,B, so A comes first after
     * shuffling with a chance of 3/4. A weight of zero or less adds no copies, so if every weight
     * is like that, the result is null.
     */
    fun getWeightedRandomCampaign(campaignsList: List<Campaign>): Campaign? {
        return if (campaignsList.isNotEmpty()) {
            val expandedList = ArrayList<Campaign>()
            for (campaign in campaignsList) {
                val weight = campaign.weight
                for (i in 0 until weight) {
                    expandedList.add(campaign)
                }
            }
            Collections.shuffle(expandedList)
            expandedList.firstOrNull()
        } else {
            null
        }
    }

    /**
     * Walks the shuffled list and keeps each campaign the first time it appears, until limit
     * distinct ones are held. Heavier campaigns tend to come earlier. The result is shorter than
     * limit when there are fewer distinct campaigns with positive weight.
     */
    fun getWeightedRandomUniqueCampaigns(campaignsList: List<Campaign>, limit: Int): List<Campaign> {
        val expandedList = ArrayList<Campaign>()
        for (campaign in campaignsList) {
            val weight = campaign.weight
            for (i in 0 until weight) {
                expandedList.add(campaign)
            }
        }
        Collections.shuffle(expandedList)

        var itemsAdded = 0
        val outputList = ArrayList<Campaign>()
        for (campaign in expandedList) {
            if (itemsAdded >= limit) {
                break
            }
            if (!outputList.contains(campaign)) {
                outputList.add(campaign)
                itemsAdded++
            }
        }
        return outputList
    }

    /**
     * Loads only when the loader has no campaigns, so repeated calls do not reload.
     */
    fun load() {
        val campaigns = CampaignsLoader.getInstance().campaigns
        if (campaigns.isNullOrEmpty()) {
            CampaignsLoader.getInstance().loadCampaigns(context)
        }
    }
}
