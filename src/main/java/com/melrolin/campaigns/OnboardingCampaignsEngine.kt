/*
 * Chooses sponsored podcast series to show during onboarding, using campaigns held by the shared
 * CampaignsLoader. getSponsoredSeries fills two single slots, a third slot and an open-ended tail.
 * It passes a growing list of already chosen series into each helper so that no series is picked
 * twice. The helpers turn each campaign into a series, taking the product directly when it is a
 * Series and otherwise the series of its Episode. They choose among candidates with weighted
 * random selection, and each series returned is marked subscribed.
 */
package com.melrolin.campaigns

import android.content.Context

import com.melrolin.campaigns.models.Campaign
import com.melrolin.campaigns.storage.CampaignsLoader
import com.melrolin.models.playerfm.Episode
import com.melrolin.models.playerfm.Series

import logging.Logger

class OnboardingCampaignsEngine(context: Context): CampaignsEngine(context) {

    private fun debugLog(message: String){
        Logger.tag("OnboardingCampaigns").debug(message)
    }

    /**
     * Gathers candidates from every rank in rank, then asks for as many weighted random unique
     * campaigns as there are candidates. Campaigns whose series is null are skipped. A series
     * reached by two campaigns, such as a Series campaign and one for its Episode, is kept once,
     * at its first position.
     */
    private fun getAllSponsoredSeriesForRanks(
        campaignsLoader:CampaignsLoader,
        rank: IntArray,
        alreadyUsedSeries: List<Series>,
        seriesFeedsUrlsToIgnore:List<String>?) : List<Series>
    {
        val allSeries = mutableListOf<Series>()
        val allCampaigns = mutableListOf<Campaign>()
        for (r in rank) {
            val campaigns = getSponsoredSeriesCandidatesForRank(campaignsLoader, r, alreadyUsedSeries, seriesFeedsUrlsToIgnore)
            // A rank for which the loader has no campaigns yields null and adds nothing.
            if (campaigns != null) {
                allCampaigns.addAll(campaigns)
            }
        }

        if (allCampaigns.isNotEmpty()){
            val weightedRandomCampaigns = getWeightedRandomUniqueCampaigns(allCampaigns, allCampaigns.size)
            for (campaign in weightedRandomCampaigns) {
                val series = if (campaign.product is Series) (campaign.product as Series) else (campaign.product as Episode).series
                if (series != null) {
                    series.isSubscribed = true
                    if (!allSeries.contains(series)) {
                        allSeries.add(series)
                    }
                }
            }
        }
        return allSeries
    }

    /**
     * Returns null when the loader has nothing for rank. When there is nothing to exclude, the
     * loader's list is returned unfiltered. Otherwise a campaign is kept only if its series is
     * non-null, is not in alreadyUsedSeries and has a currentURL that is not in
     * seriesFeedsUrlsToIgnore.
     */
    private fun getSponsoredSeriesCandidatesForRank(
        campaignsLoader: CampaignsLoader,
        rank: Int,
        alreadyUsedSeries: List<Series>,
        seriesFeedsUrlsToIgnore: List<String>?) : List<Campaign>?
    {
        // isNullOrEmpty makes an empty ignore list behave the same as null.
        val allCampaigns = if (alreadyUsedSeries.isEmpty() && seriesFeedsUrlsToIgnore.isNullOrEmpty())
            campaignsLoader.getCampaignsForRank(rank)
        else
            campaignsLoader.getCampaignsForRank(rank)?.filter {
                val series =
                    if (it.product is Series) (it.product as Series) else (it.product as Episode).series
                (series != null &&
                !alreadyUsedSeries.contains(series) && !(seriesFeedsUrlsToIgnore?.contains(series.currentURL) ?: false)
                )
            }
        return allCampaigns
    }

    /**
     * Draws one weighted random candidate and marks its series subscribed. Returns null when there
     * are no candidates, when the draw yields nothing or when the drawn campaign has no series.
     */
    private fun getSponsoredSeriesForRank(
        campaignsLoader: CampaignsLoader,
        rank: Int,
        alreadyUsedSeries: List<Series>,
        seriesFeedsUrlsToIgnore: List<String>?): Series?
    {
        val allCampaigns = getSponsoredSeriesCandidatesForRank(campaignsLoader, rank, alreadyUsedSeries, seriesFeedsUrlsToIgnore)

        if (allCampaigns==null || allCampaigns.isEmpty()) return null

        val weightedRandomCampaign = getWeightedRandomCampaign(allCampaigns) ?: return null
        val series = if (weightedRandomCampaign.product is Series) (weightedRandomCampaign.product as Series) else (weightedRandomCampaign.product as Episode).series
        if (series != null) series.isSubscribed = true
        return series
    }

    /**
     * remainingSeries holds slot 3 followed by the slot 4+ tail. size counts the non-null slots
     * plus the list length, so slot 1 set, slot 2 null and three remaining gives 4.
     */
    data class SponsoredSeriesResult(val seriesSlot1: Series?,val seriesSlot2: Series?, val remainingSeries:List<Series>?)
    {
        fun size(): Int {
            var result = 0
            if (seriesSlot1 != null) result++
            if (seriesSlot2 != null) result++
            result += remainingSeries?.size ?: 0

            return result
        }
    }

    @JvmOverloads
    fun getSponsoredSeries(seriesFeedsUrlsToIgnore: List<String>? = null): SponsoredSeriesResult {
        val campaignsLoader = CampaignsLoader.getInstance()
        var series1: Series? = null
        var series2: Series? = null
        var seriesRemaining: MutableList<Series>? = null
        if (campaignsLoader.hasCampaigns()) {

            // This is the shared exclusion list: each chosen series is added before the next draw,
            // so later slots cannot repeat it.
            val allSeries = mutableListOf<Series>()
            series1 = getSponsoredSeriesForRank(campaignsLoader, 1, allSeries, seriesFeedsUrlsToIgnore)
            if (series1 != null) {
                allSeries.add(series1)
                debugLog("getSponsoredSeries: for slot 1 found: ${series1.campaign?.name?:"ERROR: missing campaign"}")
            }
            else{
                debugLog("getSponsoredSeries: for slot 1 - no campaigns")
            }
            // Every slot, including this one, draws from rank 1.
            series2 = getSponsoredSeriesForRank(campaignsLoader, 1, allSeries, seriesFeedsUrlsToIgnore)
            if (series2 != null) {
                allSeries.add(series2)
                debugLog("getSponsoredSeries: for slot 2 found: ${series2.campaign?.name?:"ERROR: missing campaign"}")
            }
            else{
                debugLog("getSponsoredSeries: for slot 2 - no campaigns")
            }
            // Slot 3 has no field of its own and becomes the first element of remainingSeries.
            val seriesForSlot3 = getSponsoredSeriesForRank(campaignsLoader, 1, allSeries, seriesFeedsUrlsToIgnore)
            if (seriesForSlot3!=null) {
                allSeries.add(seriesForSlot3)
                seriesRemaining = mutableListOf()
                seriesRemaining.add(seriesForSlot3)
                debugLog("getSponsoredSeries: for slot 3 found: ${seriesForSlot3.campaign?.name?:"ERROR: missing campaign"}")
            }
            else{
                debugLog("getSponsoredSeries: for slot 3 - no campaigns")
            }
            // Takes every remaining rank 1 candidate not already used, ordered by weighted random
            // selection, and appends them after slot 3.
            val seriesForRank4 = getAllSponsoredSeriesForRanks(campaignsLoader, intArrayOf(1), allSeries, seriesFeedsUrlsToIgnore)

            if (seriesForRank4.isNotEmpty()){
                if (seriesRemaining==null) seriesRemaining = mutableListOf()
                seriesRemaining.addAll(seriesForRank4)
                debugLog("getSponsoredSeries: for slot 4+ found: ${seriesForRank4.size}")
            }
            else{
                debugLog("getSponsoredSeries: for slot 4+ >> no campaigns")
            }
        }
        else{
            debugLog("getSponsoredSeries: no campaigns")
        }
        // Either slot may be null, and remainingSeries stays null when slot 3 and the tail both
        // find nothing or when the loader has no campaigns.
        return SponsoredSeriesResult(series1,series2, seriesRemaining)
    }
}
