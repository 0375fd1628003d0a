/*
 * Shows a sponsored Series in a clickable card with its title, image, follower count and subscribe
 * indicator. bind fills the views and installs a click handler that logs a click for the current
 * placement, flips the Series' subscription flag, updates the indicator and calls
 * subscriptionListener. seriesId and trackImpressions hold the last bound id, so an impression is
 * reported once for each newly bound id, whether or not the series is marked sponsored.
 */
package com.melrolin.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.melrolin.R
import com.melrolin.adapters.ImageLazy
import com.melrolin.campaigns.CampaignsAnalytics
import com.melrolin.databinding.SponsoredSeriesItemBinding
import com.melrolin.models.playerfm.Series
import com.melrolin.utils.NumberUtils
import com.squareup.phrase.Phrase
import com.melrolin.utils.UiUtils

/**
 * A [View] that displays a sponsored [Series].
 */
class SponsoredSeriesItem @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    private val binding = SponsoredSeriesItemBinding.inflate(LayoutInflater.from(context), this, true)

    private var seriesId: String? = null
    private var trackImpressions: Boolean = false

    var subscriptionListener: SubscriptionListener? = null
    var sponsoredContentImpressionListener: SponsoredContentImpressionListener? = null
    /**
     * Passed to the click analytics; set it before the user can click, since the handler reads it
     * at click time.
     */
    var placement: CampaignsAnalytics.Placement = CampaignsAnalytics.Placement.PODCASTS

    init {
        foreground = UiUtils.getSelectableItemBackground(context)
    }

    private fun onItemClicked(series: Series) {

        if (series.isSponsoredContent) {
            CampaignsAnalytics.sponsoredContentClick(series, placement)
        }

        // The passed Series object itself is changed, so other holders of that instance see the
        // new state.
        series.isSubscribed = !series.isSubscribed
        binding.subscribeButton.setSubscribed(series.isSubscribed)

        subscriptionListener?.subscriptionChanged(series.id, series.isSubscribed)
    }

    private fun setFollowersCount(followersCount: Int) {
        val followersCountTextView = binding.followersCount
        // Counts from 0 to 10 show one fixed string, counts above 10 use the plural string with a
        // shortened number, and negative counts hide the view.
        if (followersCount in 0..10) {
            followersCountTextView.visibility = VISIBLE
            followersCountTextView.setText(R.string.series_followers_count_1_to_10)
        } else if (followersCount > 10) {
            followersCountTextView.visibility = VISIBLE
            val followersCountText = Phrase.from(followersCountTextView.resources
                .getQuantityString(R.plurals.series_followers_count, followersCount))
                .put("count", NumberUtils.getPrettyCount(followersCount))
                .format().toString()
            followersCountTextView.text = followersCountText
        } else {
            followersCountTextView.visibility = GONE
        }
    }

    fun bind(series: Series) {

        // With no stored id, or an empty one, the check is false and the bind counts as a new
        // series.
        val hasSameSeriesId = !seriesId.isNullOrEmpty() && seriesId == series.id
        if (!hasSameSeriesId) {
            trackImpressions = true
        }
        seriesId = series.id

        binding.title.text = series.title
        setFollowersCount(series.numberOfSubscriptions())
        binding.subscribeButton.setSubscribed(series.isSubscribed)
        // Taps go to the whole card, not to the button.
        binding.subscribeButton.isClickable = false

        val imageLoader = ImageLazy.ListItemImageLoader(series.imageURL, binding.image, context)
        ImageLazy.getInstance(context).submit(imageLoader)

        setOnClickListener { onItemClicked(series) }

        // Unlike the onboarding item, no sponsored check is made here; for example, rebinding id A
        // gives no new report, but binding B after A does.
        if (trackImpressions || !hasSameSeriesId) {
            trackImpressions = false
            sponsoredContentImpressionListener?.sponsoredSeriesImpression(series)
        }
    }

    interface SponsoredContentImpressionListener {
        fun sponsoredSeriesImpression(series: Series)
    }

    interface SubscriptionListener {
        fun subscriptionChanged(seriesId: String, isSubscribed: Boolean)
    }

}
