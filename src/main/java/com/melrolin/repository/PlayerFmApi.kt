/*
 * Fetches podcast series lists and network details from the Player FM web service over
 * HttpURLConnection. Each series getter builds its URL with PlayerFmApiUrls and passes it to
 * doApiHttpCall with Channel as the target class. It then returns that Channel's series, or null
 * when the request fails or the status is not a success. doApiHttpCall opens the connection,
 * applies the App timeouts and parses the body with Gson. getNetworkInfo uses its own connection
 * path that follows redirects and parses a NetworkInfo.
 */
package com.melrolin.repository

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.melrolin.App
import com.melrolin.models.playerfm.ApiResponse
import com.melrolin.models.playerfm.Channel
import com.melrolin.models.playerfm.NetworkInfo
import com.melrolin.models.playerfm.Series
import com.melrolin.models.playerfm.TypeableResource
import com.melrolin.models.playerfm.TypeableResourceGsonAdapter
import com.melrolin.utils.Misc

import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class PlayerFmApi(context: Context) : Api(context) {

    companion object {
        const val PAGE_SIZE = 50
    }

    /**
     * The defaults of 0 leave the recency choice to PlayerFmApiUrls, which turns 0 days into 90.
     * The cast to Channel matches because Channel::class.java is the type requested from
     * doApiHttpCall.
     */
    fun getTrendingSeries(seriesLatestAfterDays: Int = 0, offset: Int = 0): MutableList<Series>? {
        val responseObject = doApiHttpCall(PlayerFmApiUrls.getTrendingSeriesUrl(seriesLatestAfterDays, offset), Channel::class.java)?.responseObject
        return responseObject?.let { (it as Channel).series }
    }

    /**
     * Counts any 2xx status plus 304 as success. For example, 204 and 304 pass, while 301 and 404
     * fail, so doApiHttpCall returns null for them.
     */
    private fun isPlayerFMServerResponseStatusSuccess(statusCode: Int): Boolean {
        return statusCode in 200 until 300 || statusCode == 304
    }

    /**
     * Returns null both for a non-success status and for any exception thrown while connecting or
     * parsing, so callers cannot tell the two apart. With a null classType the body text itself
     * becomes the response object; otherwise the body is parsed into classType.
     */
    fun doApiHttpCall(url: String, classType: Class<*>?): ApiResponse? {
        var urlConnection: HttpURLConnection? = null
        var responseJsonStreamReader: InputStreamReader? = null
        try {
            val apiUrl = URL(url)
            urlConnection = apiUrl.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = App.HTTP_CONNECT_TIMEOUT
            urlConnection.readTimeout = App.HTTP_READ_TIMEOUT
            // Reading responseCode sends the request, so the two timeouts must be set before this
            // line to take effect.
            val responseStatusCode = urlConnection.responseCode
            var apiResponse: ApiResponse?
            when {
                isPlayerFMServerResponseStatusSuccess(responseStatusCode) -> {
                    val resJsonStream = urlConnection.inputStream
                    responseJsonStreamReader = InputStreamReader(resJsonStream)
                    if (classType == null) {
                        // The raw branch reads the body into a String with
                        // Misc.convertStreamToString and records apiUrl.toString() as the source.
                        val json = Misc.convertStreamToString(urlConnection.inputStream)
                        apiResponse = ApiResponse(responseStatusCode, json, apiUrl.toString())
                    } else {
                        // Only TypeableResource gets TypeableResourceGsonAdapter registered; every
                        // other class is parsed with a plain Gson instance.
                        val gson = if (classType == TypeableResource::class.java) {
                            val gsonBuilder = GsonBuilder()
                            gsonBuilder.registerTypeAdapter(TypeableResource::class.java, TypeableResourceGsonAdapter())
                            gsonBuilder.create()
                        } else Gson()
                        val resObject = gson.fromJson(responseJsonStreamReader, classType)
                        // The typed branch records the url argument as given rather than the
                        // parsed URL's text.
                        apiResponse = ApiResponse(responseStatusCode, resObject, url)
                    }
                }
                else -> {
                    apiResponse = null
                }
            }
            return apiResponse
        } catch (e: Exception) {
            // Exceptions such as IOException, MalformedURLException or a Gson parse error are
            // printed and turned into a null result.
            e.printStackTrace()
            return null
        } finally {
            // The finally block runs on every path, including the return inside try and any
            // exception. It closes the reader, only printing a failed close, and then disconnects.
            if (responseJsonStreamReader != null) {
                try {
                    responseJsonStreamReader.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            urlConnection?.disconnect()
        }
    }

    /**
     * Reads the JSON into a String while connected and parses it only after disconnecting. A
     * non-200 status, any exception during the request, or malformed JSON each yield null.
     */
    fun getNetworkInfo(): NetworkInfo? {
        var urlConnection: HttpURLConnection? = null
        var responseNetworkInfoJson: String? = null
        try {
            val requestUrl = URL(PlayerFmApiUrls.cloudUtilNetworkInfoUrl())
            urlConnection = requestUrl.openConnection() as HttpURLConnection
            urlConnection.instanceFollowRedirects = true
            // setFollowRedirects is a static HttpURLConnection setting, so it also applies to
            // connections created later in the process, not only this one.
            HttpURLConnection.setFollowRedirects(true)
            val responseStatusCode = urlConnection.responseCode
            // Only exactly 200 counts here, unlike the 2xx-or-304 rule in doApiHttpCall.
            if (HttpURLConnection.HTTP_OK == responseStatusCode) {
                responseNetworkInfoJson = Misc.convertStreamToString(urlConnection.inputStream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect()
        }

        if (responseNetworkInfoJson != null) {
            try {
                return Gson().fromJson(responseNetworkInfoJson, NetworkInfo::class.java)
            } catch (e: JsonSyntaxException) {
                return null
            }

        }
        return null
    }

    fun getOnboardingCountrySeriesSuggestions(language: String, countrySlug: String, topicSlug: String, limit: Int, latestSeriesAfter: Long, canUseOldSeries: Boolean): ArrayList<Series>? {
        // Joins the two slugs with a hyphen; for example, country "us" and topic "news" give
        // channel id "us-news".
        var channelId = countrySlug
        channelId += "-$topicSlug"
        val responseObject = doApiHttpCall(PlayerFmApiUrls.getOnboardingCountrySeriesSuggestionsUrl(language, channelId, limit, latestSeriesAfter, canUseOldSeries), Channel::class.java)?.responseObject
        return responseObject?.let { (it as Channel).series }
    }

    /**
     * Pages with offset and has no canUseOldSeries switch, so the recency filter is always sent.
     */
    fun getOnboardingSeriesSuggestionsCatalogue(language: String, limit: Int, offset: Int, latestSeriesAfter: Long): ArrayList<Series>? {
        val responseObject = doApiHttpCall(PlayerFmApiUrls.getOnboardingSeriesSuggestionsCatalogueUrl(language, limit, offset, latestSeriesAfter), Channel::class.java)?.responseObject
        return responseObject?.let { (it as Channel).series }
    }

    fun getOnboardingTopicSeriesSuggestionsAndroidSavvy(language: String, slug: String, limit: Int, latestSeriesAfter: Long, canUseOldSeries: Boolean): ArrayList<Series>? {
        val responseObject = doApiHttpCall(PlayerFmApiUrls.getOnboardingTopicSeriesSuggestionsAndroidSavvyUrl(language, slug, limit, latestSeriesAfter, canUseOldSeries), Channel::class.java)?.responseObject
        return responseObject?.let { (it as Channel).series }
    }

    fun getOnboardingTopicSeriesSuggestionsCatalogue(language: String, channelId: String, limit: Int, latestSeriesAfter: Long, canUseOldSeries: Boolean): ArrayList<Series>? {
        val responseObject = doApiHttpCall(PlayerFmApiUrls.getOnboardingTopicSeriesSuggestionsCatalogueUrl(language, channelId, limit, latestSeriesAfter, canUseOldSeries), Channel::class.java)?.responseObject
        return responseObject?.let { (it as Channel).series }
    }

    /**
     * The URL builder double-encodes the slug before placing it in the podcasts search path.
     */
    fun getOnboardingTopicSeriesSuggestionsSearch(language: String, slug: String, limit: Int, latestSeriesAfter: Long, canUseOldSeries: Boolean): ArrayList<Series>? {
        val responseObject = doApiHttpCall(PlayerFmApiUrls.getOnboardingTopicSeriesSuggestionsSearchUrl(language, slug, limit, latestSeriesAfter, canUseOldSeries), Channel::class.java)?.responseObject
        return responseObject?.let { (it as Channel).series }
    }

    /**
     * seriesLatestAfterDays is turned into a named bucket or timestamp by the URL builder, with
     * values of 0 or less treated as 90.
     */
    fun getPopularSeries(seriesLatestAfterDays: Int, seriesLimit: Int): ArrayList<Series>? {
        val responseObject = doApiHttpCall(PlayerFmApiUrls.getPopularSeriesUrl(seriesLatestAfterDays, seriesLimit), Channel::class.java)?.responseObject
        return responseObject?.let { (it as Channel).series }
    }

}
