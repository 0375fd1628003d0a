/*
 * Builds the list of series for the featured podcasts dialog by combining three background loads:
 * the user's subscribed feed URLs, sponsored picks from the onboarding campaigns engine and pages
 * of trending series. Sponsored content is requested only after subscriptions finish, because the
 * engine is given those URLs. Each load ends by posting to the main thread, setting its flag and
 * calling partialDataLoaded, which goes on only once all three flags are set. The merge drops
 * series already subscribed, may page in more trending results, places sponsored series at fixed
 * rows and publishes the list through series.
 */
package com.melrolin.sponsored

import android.app.Application
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.melrolin.campaigns.CampaignsAnalytics
import com.melrolin.campaigns.OnboardingCampaignsEngine
import com.melrolin.models.playerfm.Series
import com.melrolin.repository.PlayerFmApi
import com.melrolin.repository.QueryHelper
import com.melrolin.subscribe.SubscribeUtils
import com.melrolin.utils.AppExecutors

class FeaturedPodcastsDialogViewModel(application: Application) : AndroidViewModel(application) {
    private val mainThread by lazy { Handler(Looper.getMainLooper()) }
    private val api by lazy { PlayerFmApi(application) }
    private val campaignsEngine by lazy { OnboardingCampaignsEngine(application) }
    private val subscribedSeriesFeedsUrls = ArrayList<String>()
    private val trendingSeries = ArrayList<Series>()
    private var isSubscriptionsLoaded: Boolean = false
    private var isSponsoredContentLoaded: Boolean = false
    private var isTrendingSeriesLoaded: Boolean = false
    private var sponsoredContent: OnboardingCampaignsEngine.SponsoredSeriesResult? = null

    /**
     * Row where up to two remaining sponsored series are inserted, two rows apart; while it stays
     * -1 that step is skipped.
     */
    var seriesListFirstInvisiblePosition = -1

    private val _series = MutableLiveData<List<Series>>()

    val series: LiveData<List<Series>> = _series

    init {
        loadData()
    }

    private fun loadData() {
        loadSubscriptions()
        loadTrendingSeries(false)
    }

    private fun loadSponsoredContent(subscriptions: List<String>) {
        AppExecutors.getINSTANCE().diskIO.execute {
            campaignsEngine.load()
            sponsoredContent = campaignsEngine.getSponsoredSeries(subscriptions)

            mainThread.post {
                isSponsoredContentLoaded = true
                partialDataLoaded()
            }
        }
    }

    private fun loadSubscriptions() {
        AppExecutors.getINSTANCE().diskIO.execute {
            subscribedSeriesFeedsUrls.clear()
            subscribedSeriesFeedsUrls.addAll(QueryHelper.getSubscriptionsFeeds(getApplication()))

            mainThread.post {
                isSubscriptionsLoaded = true
                partialDataLoaded()
                // Called after the flag is set, so the sponsored picks are computed against the
                // subscriptions just loaded.
                loadSponsoredContent(subscribedSeriesFeedsUrls)
            }
        }
    }

    private var loadTrendingSeriesOffset = 0

    private fun loadTrendingSeries(loadMore: Boolean) {
        isTrendingSeriesLoaded = false

        if (loadMore) {
            // Pages are 50 apart and paging stops once the offset reaches 200, so at most five
            // pages are fetched (offsets 0, 50, 100, 150, 200).
            loadTrendingSeriesOffset += 50
        }

        AppExecutors.getINSTANCE().networkIO.execute {
            // A first load starts from an empty list, while a follow-up page appends to the series
            // already held.
            if (!loadMore) {
                trendingSeries.clear()
            }

            api.getTrendingSeries(offset = loadTrendingSeriesOffset)?.let {
                trendingSeries.addAll(it)
            }

            mainThread.post {
                isTrendingSeriesLoaded = true
                partialDataLoaded()
            }
        }
    }

    private fun partialDataLoaded() {
        if (!isSubscriptionsLoaded || !isSponsoredContentLoaded || !isTrendingSeriesLoaded) {
            return
        }

        AppExecutors.getINSTANCE().getThreads(1).execute {
            val series = ArrayList<Series>()

            // This filters trendingSeries itself, so on the next pass appended pages are filtered
            // and earlier ones are not kept twice.
            val i = trendingSeries.iterator()
            while (i.hasNext()) {
                if (subscribedSeriesFeedsUrls.contains(i.next().currentURL)) {
                    i.remove()
                }
            }

            series.addAll(trendingSeries)

            // With no sponsored content the threshold is 1, so only an empty list asks for more;
            // with a sponsored size of 3 and 2 series left, the next page is fetched. Returning
            // skips publishing, because that page's completion runs this method again.
            if (series.size < (sponsoredContent?.size() ?: 1) && loadTrendingSeriesOffset < 200) {
                loadTrendingSeries(true)
                return@execute
            }

            if (sponsoredContent != null) {
                val seriesSlot1 = sponsoredContent!!.seriesSlot1
                val seriesSlot2 = sponsoredContent!!.seriesSlot2

                // Any equal entry is removed before inserting, so it is not shown twice; with both
                // slots set, slot 1 lands at row 0 and slot 2 at row 1, and with only slot 2 it
                // lands at row 0.
                if (seriesSlot1 != null) {
                    series.remove(seriesSlot1)
                    series.add(0, seriesSlot1)
                }

                if (seriesSlot2 != null) {
                    series.remove(seriesSlot2)
                    series.add(if (seriesSlot1 != null) 1 else 0, seriesSlot2)
                }

                if (seriesListFirstInvisiblePosition != -1) {
                    val list = sponsoredContent!!.remainingSeries
                    if (!list.isNullOrEmpty() && series.size > seriesListFirstInvisiblePosition) {
                        // Example with position 5: if ten rows remain after removing the two
                        // picks, they go in at rows 5 and 7; if six remain, the first goes in at 5
                        // and the second is appended at 7; if the list is too short to reach a
                        // position, placement stops.
                        val remainingSeries = list.subList(0, minOf(2, list.size))

                        series.removeAll(remainingSeries)

                        if (series.size > seriesListFirstInvisiblePosition) {
                            var position = seriesListFirstInvisiblePosition
                            for (item in remainingSeries) {
                                if (series.size > position) {
                                    series.add(position, item)
                                    position += 2
                                } else {
                                    if (series.size == position) {
                                        series.add(item)
                                    }
                                    break
                                }
                            }
                        }
                    }
                }
            }

            // postValue is used because this runs off the main thread.
            _series.postValue(series)
        }
    }

    /**
     * Items without a feed URL are skipped and log nothing; the remaining URLs are subscribed in
     * one subscribeSync call, and none is made when no URL remains.
     */
    fun subscribeToSeries(list: List<Series>?) {
        if (list.isNullOrEmpty()) {
            return
        }

        val context = getApplication<Application>().applicationContext

        AppExecutors.getINSTANCE().diskIO.execute {
            val selected = ArrayList<String>()

            for (item in list) {
                val feed = item.currentURL
                if (!feed.isNullOrEmpty()) {
                    selected.add(feed)
                    if (item.isSponsoredContent()) {
                        CampaignsAnalytics.featuredPodcastsSponsoredContentSubscribe(item)
                    }
                }
            }

            if (selected.isNotEmpty()) {
                SubscribeUtils.subscribeSync(context, selected)
            }
        }
    }
}
