/*
 * Shows one Series in a clickable card with its title, image, follower count, subscribe indicator
 * and a badge for sponsored content. bind fills the views and installs a click handler that flips
 * the Series' own subscription flag, updates the indicator and tells subscriptionListener.
 * seriesId and trackImpressions remember the last bound id, so a sponsored impression is reported
 * once for each new id rather than on every rebind of the same series.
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
import com.melrolin.databinding.OnboardingSeriesItemBinding
import com.melrolin.models.playerfm.Series
import com.melrolin.utils.NumberUtils
import com.squareup.phrase.Phrase
import com.melrolin.utils.UiUtils

/**
 * A [View] that displays a [Series].
 */
class OnboardingSeriesItem @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    private val binding = OnboardingSeriesItemBinding.inflate(LayoutInflater.from(context), this, true)

    private var seriesId: String? = null
    /**
     * Raised whenever a different id is bound, and cleared once a sponsored impression has been
     * reported.
     */
    private var trackImpressions: Boolean = false

    var subscriptionListener: SubscriptionListener? = null
    var sponsoredContentImpressionListener: SponsoredContentImpressionListener? = null

    init {
        foreground = UiUtils.getSelectableItemBackground(context)
    }

    private fun onItemClicked(series: Series) {

        if (series.isSponsoredContent) {
            CampaignsAnalytics.onboardingSponsoredContentClick(series)
        }

        // The passed Series object itself is changed, so anyone holding that instance sees the new
        // state.
        series.isSubscribed = !series.isSubscribed
        binding.subscribeButton.setSubscribed(series.isSubscribed)

        subscriptionListener?.subscriptionChanged(series.id, series.isSubscribed)
    }

    private fun setFollowersCount(followersCount: Int) {
        val followersCountTextView = binding.followersCount
        // Counts from 0 to 10 show one fixed string; above 10 a plural string is filled with a
        // shortened count, and negative values hide the view.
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

        val sponsoredContent = series.isSponsoredContent

        // A null or empty previous id never counts as a match, so the first bind, and any bind
        // while the stored id is empty, is treated as new.
        val hasSameSeriesId = !seriesId.isNullOrEmpty() && seriesId == series.id
        if (!hasSameSeriesId) {
            trackImpressions = true
        }
        seriesId = series.id

        binding.title.text = series.title

        binding.sponsoredContentBadge.visibility = if (sponsoredContent) View.VISIBLE else View.GONE

        setFollowersCount(series.numberOfSubscriptions())
        binding.subscribeButton.setSubscribed(series.isSubscribed)
        // The button is not clickable, so taps reach the card's own click listener.
        binding.subscribeButton.isClickable = false

        val imageLoader = ImageLazy.ListItemImageLoader(series.imageURL, binding.image, context)
        ImageLazy.getInstance(context).submit(imageLoader)

        // The listener is replaced on each bind, so clicks act on the most recently bound series.
        setOnClickListener { onItemClicked(series) }

        // Example: binding sponsored id A reports and clears the flag; binding A again finds the
        // same id and stays silent; binding B raises the flag and reports again.
        if (sponsoredContent &&
            (trackImpressions || !hasSameSeriesId)
        ) {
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
