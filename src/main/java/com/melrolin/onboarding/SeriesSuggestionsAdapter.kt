/*
 * Feeds a list of Series to a list view through OnboardingSeriesItem rows, treating a null list as
 * empty. Each row reports subscription toggles back to this adapter. The adapter then sets the
 * flag on the matching Series and passes the change to subscribeListener. Bulk add and remove set
 * the flag on every entry in place and refresh the rows.
 */
package com.melrolin.onboarding

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.melrolin.customviews.OnboardingSeriesItem
import com.melrolin.models.playerfm.Series

class SeriesSuggestionsAdapter(
    val context: Context,
    val series: List<Series>?,
    val subscribeListener: SubscribeListener?,
    val sponsoredContentImpressionListener: com.melrolin.customviews.OnboardingSeriesItem.SponsoredContentImpressionListener?
) : BaseAdapter(), com.melrolin.customviews.OnboardingSeriesItem.SubscriptionListener {
    /**
     * Flags are changed on the Series objects themselves, so any other holder of this list sees
     * them subscribed.
     */
    fun addAll() {
        series?.let { it.forEach { it.isSubscribed = true } }

        notifyDataSetChanged()
    }

    fun removeAll() {
        series?.let { it.forEach { it.isSubscribed = false } }

        notifyDataSetChanged()
    }

    override fun getCount() = series?.size ?: 0

    override fun getItem(position: Int) = series?.get(position)

    override fun getItemId(position: Int) = position.toLong()

    /**
     * A recycled view is reused as-is. Listeners are attached only when a new row is created.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view =
            if (convertView is com.melrolin.customviews.OnboardingSeriesItem)
                convertView
            else
                com.melrolin.customviews.OnboardingSeriesItem(context)
                    .apply {
                        subscriptionListener = this@SeriesSuggestionsAdapter
                        sponsoredContentImpressionListener =
                            this@SeriesSuggestionsAdapter.sponsoredContentImpressionListener
                    }

        series?.get(position)?.let(view::bind)

        return view
    }

    /**
     * Every entry whose id matches is updated, and the last match is forwarded. If no id matches,
     * the listener gets null along with the flag.
     */
    override fun subscriptionChanged(seriesId: String, isSubscribed: Boolean) {
        var series: Series? = null
        this.series?.forEach {
            if (seriesId == it.id) {
                it.isSubscribed = isSubscribed
                series = it
            }
        }

        subscribeListener?.onSubscribeStatusChanged(series, isSubscribed)
    }

    interface SubscribeListener {
        fun onSubscribeStatusChanged(series: Series?, isSubscribed: Boolean)
    }
}
