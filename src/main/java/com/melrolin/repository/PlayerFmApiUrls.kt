/*
 * Builds the Player FM JSON endpoint URLs used by PlayerFmApi, mostly rooted at the base returned
 * by ApiUrls.at. The series builders join path segments such as language, featured, a country or
 * user id, or a slug, add .json, and append a fixed set of series query parameters. Two helpers
 * choose the recency filter. getParamRecentSeries adds or drops a raw series_latest_after value.
 * getSeriesLatestAfterParam maps a day count to a named bucket or a rounded timestamp.
 */
package com.melrolin.repository

import android.text.TextUtils

import com.melrolin.utils.TimeFormatter

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object PlayerFmApiUrls {

    /**
     * This is a getter rather than a stored value, so ApiUrls.at is called again each time the
     * base is used.
     */
    private val API_URL get() = ApiUrls.at("https://player.fm")
    private const val API_FEATURED = "featured"
    private const val API_FILE_EXTENSION = ".json"
    /**
     * Used as a path segment in place of featured in the Android Savvy topic URL.
     */
    private const val ANDROID_SAVVY_USER_ID = "682"

    /**
     * Encode a query such that it works properly like `http://player.fm/podcasts/QUERY` rather than, say,
     * `http://player.fm/QUERY`.
     */
    private fun doubleEncodeQuery(rawQuery: String?): String {
        if (TextUtils.isEmpty(rawQuery)) return rawQuery ?: ""   // Nothing to encode!
        // Remove any whitespace or control characters at the beginning or end
        var rawQuery = rawQuery?.trim { it <= ' ' }
        // If there's a space in the string, hyphen-ify it (there might be many)
        rawQuery = rawQuery?.replace(" ".toRegex(), "-")
        // Full-on URL-encode the string
        try {
            rawQuery = URLEncoder.encode(rawQuery, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Now double-encode just the periods and slashes by escaping them with URL encoding
        rawQuery = rawQuery?.replace("\\.".toRegex(), "%2E")
        rawQuery = rawQuery?.replace("/".toRegex(), "%2F")
        // Finally re-encode the string once more to catch any URL-encodeable things added up until now
        try {
            // Worked example: "my show.fm" becomes "my-show.fm", then "my-show%2Efm" after the
            // period escape. This pass then gives "my-show%252Efm", because every % turns into
            // %25.
            rawQuery = URLEncoder.encode(rawQuery, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // The ?: fallback only satisfies the nullable type; a non-empty input reaches here as a
        // non-null String.
        return rawQuery ?: ""
    }

    @JvmStatic
    fun getCampaignsUrl(): String {
        return "${API_URL}/campaigns/active.json"
    }

    /**
     * When old series are allowed it returns an empty string, so the URL has no recency filter.
     * Otherwise it appends series_latest_after with latestSeriesAfter exactly as passed.
     */
    private fun getParamRecentSeries(canUseOldSeries:Boolean,latestSeriesAfter:Long):String{
        return if(canUseOldSeries) "" else "&series_latest_after=$latestSeriesAfter"
    }

    private fun getSeriesLatestAfterParam(daysAgo: Int): String {
        // Values of 0 or less fall back to 90 days, and 15 and 30 map to fixed named values. Any
        // other count, for example 7, becomes the result of
        // TimeFormatter.timestampSecondsDaysAgoRoundedNearest(7).
        val daysAgoVal = if (daysAgo <= 0) 90 else daysAgo
        return when (daysAgoVal) {
            15 -> {
                "15-days-ago"
            }
            30 -> {
                "30-days-ago"
            }
            else -> {
                TimeFormatter.timestampSecondsDaysAgoRoundedNearest(daysAgoVal).toString()
            }
        }
    }

    /**
     * URL for JSON data about the user's network.
     */
    fun cloudUtilNetworkInfoUrl(): String {
        return ApiUrls.at("https://cloudutil.player.fm/network.json")
    }

    fun getOnboardingCountrySeriesSuggestionsUrl(language: String, channelId: String, limit: Int, latestSeriesAfter:Long, canUseOldSeries:Boolean): String {
        // channelId arrives from PlayerFmApi already joined as country-topic. When canUseOldSeries
        // is false, the recency filter sits between the two series_active parameters.
        return "$API_URL/$language/countries/$channelId$API_FILE_EXTENSION?series_detail=full&series_tagging_detail=full&series_order=popular&series_limit=$limit&series_active=true${getParamRecentSeries(canUseOldSeries,latestSeriesAfter)}&series_active=true"
    }

    fun getOnboardingSeriesSuggestionsCatalogueUrl(language: String, limit: Int, offset: Int, latestSeriesAfter:Long): String {
        // Unlike the other onboarding builders, this one always includes series_latest_after and
        // pages with series_offset.
        return "$API_URL/$language/$API_FEATURED/topics$API_FILE_EXTENSION?series_detail=full&series_tagging_detail=full&series_order=popular&series_offset=$offset&redirect=false&series_limit=$limit&series_latest_after=$latestSeriesAfter&series_active=true"
    }

        fun getOnboardingTopicSeriesSuggestionsAndroidSavvyUrl(language: String, slug: String, limit: Int, latestSeriesAfter:Long, canUseOldSeries:Boolean): String {
        // The fixed user id segment takes the place of featured, so the slug is looked up under
        // that path.
        return "$API_URL/$language/$ANDROID_SAVVY_USER_ID/$slug$API_FILE_EXTENSION?series_detail=full&series_tagging_detail=full&series_order=popular&series_limit=$limit${getParamRecentSeries(canUseOldSeries,latestSeriesAfter)}&series_active=true"
    }

    fun getOnboardingTopicSeriesSuggestionsCatalogueUrl(language: String, channelId: String, limit: Int, latestSeriesAfter:Long, canUseOldSeries: Boolean): String {
        return "$API_URL/$language/$API_FEATURED/$channelId$API_FILE_EXTENSION?series_detail=full&series_tagging_detail=full&series_order=popular&series_limit=$limit${getParamRecentSeries(canUseOldSeries,latestSeriesAfter)}&series_active=true"
    }

    fun getOnboardingTopicSeriesSuggestionsSearchUrl(language: String, slug: String, limit: Int, latestSeriesAfter:Long, canUseOldSeries:Boolean): String {
        // Only the search builder encodes its slug; the other builders insert language, slug and
        // channelId as given.
        val encChannelSlug = doubleEncodeQuery(slug)
        // The query begins with ? because getSearchChannelsUrl returns a bare path ending in
        // .json.
        return "${getSearchChannelsUrl(language, encChannelSlug)}?redirect=false&series_detail=full&series_tagging_detail=full&series_limit=$limit&series_active=true${getParamRecentSeries(canUseOldSeries,latestSeriesAfter)}"
    }

    fun getPopularSeriesUrl(seriesLatestAfterDays: Int, seriesLimit: Int): String {
        // Shares the featured topics endpoint with the trending URL. Here the order is popular,
        // the offset is fixed at 0 and the count is limited by seriesLimit.
        return "$API_URL/$API_FEATURED/topics$API_FILE_EXTENSION?series_detail=full&series_active=true&series_latest_after=${getSeriesLatestAfterParam(seriesLatestAfterDays)}&series_order=popular&series_offset=0&series_limit=$seriesLimit&redirect=false"
    }

    /**
     * A null language code drops the language segment, giving the site-wide podcasts path.
     */
    fun getSearchChannelsUrl(languageCode: String?, query: String): String {
        return if (languageCode != null) {
            "$API_URL/$languageCode/podcasts/$query$API_FILE_EXTENSION"
        } else {
            "$API_URL/podcasts/$query$API_FILE_EXTENSION"
        }
    }

    fun getTrendingSeriesUrl(seriesLatestAfterDays: Int, offset: Int): String {
        // Trending sends no series_limit and pages through series_offset.
        return "$API_URL/$API_FEATURED/topics$API_FILE_EXTENSION?series_detail=full&series_active=true&series_latest_after=${getSeriesLatestAfterParam(seriesLatestAfterDays)}&series_order=trending&series_offset=$offset&redirect=false"
    }
}
