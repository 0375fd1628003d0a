/*
 * Reports sponsored-content events for series that carry a campaign to the analytics layer. Each
 * public method either fixes its Event and Placement by its own name or takes the placement from
 * the caller. It returns early when the series has no campaign, writes a debug line through the
 * tagged logger, then hands off to logEvent. logEvent builds a bundle of campaign id, campaign
 * name and placement name and sends it under the event's name, so every event sent from here
 * carries those same three keys. Nothing is stored between calls.
 */
package com.melrolin.campaigns

import androidx.core.os.bundleOf
import com.melrolin.analytics.AnalyticsHelper
import com.melrolin.campaigns.models.Campaign
import com.melrolin.models.playerfm.Series
import com.melrolin.subscribe.search.SearchSeries
import logging.Logger

object CampaignsAnalytics {
    /**
     * Tag for every debug line written by the methods below, so their output can be filtered as
     * one group.
     */
    private const val TAG = "CampaignsAnalytics"

    /**
     * Shared sink for all public methods. For example, a search click on a sponsored result sends
     * the event "campaign_click" with campaign_placement "search", plus that campaign's id and
     * name.
     */
    private fun logEvent(event: Event, placement: Placement, campaign: Campaign) {
        val params = bundleOf(
            "campaign_id" to campaign.id,
            "campaign_name" to campaign.name,
            "campaign_placement" to placement.placementName
        )
        AnalyticsHelper.logEvent(event.eventName, params)
    }

    @JvmStatic
    fun onboardingSponsoredContentSubscribe(series: Series) {
        // A series without a campaign is not sponsored, so nothing is logged or sent for it.
        val campaign = series.campaign ?: return
        val event = Event.SUBSCRIBE
        val placement = Placement.ONBOARDING

        Logger.root.withTag(TAG).log("onboardingSponsoredContentSubscribe: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    @JvmStatic
    fun searchSponsoredContentClick(series: SearchSeries) {
        val campaign = series.campaign ?: return
        val event = Event.CLICK
        val placement = Placement.SEARCH

        Logger.root.withTag(TAG).log("searchSponsoredContentClick: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    @JvmStatic
    fun searchSponsoredContentImpression(series: SearchSeries) {
        val campaign = series.campaign ?: return
        val event = Event.IMPRESSION
        val placement = Placement.SEARCH

        Logger.root.withTag(TAG).log("searchSponsoredContentImpression: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    @JvmStatic
    fun searchSponsoredContentSubscribe(series: SearchSeries) {
        val campaign = series.campaign ?: return
        val event = Event.SUBSCRIBE
        val placement = Placement.SEARCH

        Logger.root.withTag(TAG).log("searchSponsoredContentSubscribe: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    @JvmStatic
    fun sponsoredContentImpression(series: Series, placement: Placement) {
        val campaign = series.campaign ?: return
        val event = Event.IMPRESSION

        Logger.root.withTag(TAG).log("sponsoredContentImpression: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    @JvmStatic
    fun sponsoredContentSubscribe(series: Series, placement: Placement) {
        val campaign = series.campaign ?: return
        val event = Event.SUBSCRIBE

        Logger.root.withTag(TAG).log("sponsoredContentSubscribe: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    fun featuredPodcastsSponsoredContentClick(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.CLICK
        val placement = Placement.FEATURED_PODCASTS

        Logger.root.withTag(TAG).log("featuredPodcastsSponsoredContentClick: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    fun featuredPodcastsSponsoredContentImpression(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.IMPRESSION
        val placement = Placement.FEATURED_PODCASTS

        Logger.root.withTag(TAG).log("featuredPodcastsSponsoredContentImpression: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    fun featuredPodcastsSponsoredContentSubscribe(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.SUBSCRIBE
        val placement = Placement.FEATURED_PODCASTS

        Logger.root.withTag(TAG).log("featuredPodcastsSponsoredContentSubscribe: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    fun onboardingSponsoredContentClick(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.CLICK
        val placement = Placement.ONBOARDING

        Logger.root.withTag(TAG).log("onboardingSponsoredContentClick: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    fun onboardingSponsoredContentImpression(series: Series) {
        val campaign = series.campaign ?: return
        val event = Event.IMPRESSION
        val placement = Placement.ONBOARDING

        Logger.root.withTag(TAG).log("onboardingSponsoredContentImpression: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    /**
     * Generic click counterpart of sponsoredContentImpression and sponsoredContentSubscribe, with
     * the placement supplied by the caller.
     */
    fun sponsoredContentClick(series: Series, placement: Placement) {
        val campaign = series.campaign ?: return
        val event = Event.CLICK

        Logger.root.withTag(TAG).log("sponsoredContentClick: event: %s, placement: %s, campaign: %s, series: %s",
                event.eventName, placement.placementName, campaign.name, series.title)

        logEvent(event = event, placement = placement, campaign = campaign)
    }

    /**
     * Public because the generic methods take a Placement from callers; placementName is the value
     * sent as campaign_placement.
     */
    enum class Placement(val placementName: String) {
        SEARCH ("search"),
        ONBOARDING("onboarding"),
        FEATURED_PODCASTS("featured_podcasts"),
        PODCASTS("podcasts")
    }

    /**
     * Private, so callers cannot pick the event themselves; eventName is the name the event is
     * logged under in analytics.
     */
    private enum class Event(val eventName: String) {
        IMPRESSION("campaign_impression"),
        CLICK("campaign_click"),
        PLAY("campaign_play"),
        SUBSCRIBE ("campaign_subscribe")
    }
}
