/*
 * Renders one series row in the featured podcasts dialog. bind fills in the title, sponsored
 * badge, subscribe state, up to three tags and the image, and logs a sponsored impression once for
 * each newly bound series. A click flips the series' isSubscribed flag and updates the button,
 * which is made non-clickable so the whole row handles taps.
 */
package com.melrolin.sponsored

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.melrolin.adapters.ImageLazy
import com.melrolin.campaigns.CampaignsAnalytics
import com.melrolin.databinding.FeaturedPodcastsSeriesItemBinding
import com.melrolin.models.playerfm.Series
import com.melrolin.utils.UiUtils

class FeaturedPodcastsSeriesItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Set when a different series is bound and cleared once its impression is logged, so binding
     * the same series again logs nothing.
     */
    private var trackImpressions = false
    private var seriesId: String? = null

    private val binding = FeaturedPodcastsSeriesItemBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        foreground = UiUtils.getSelectableItemBackground(context)
    }

    private fun onItemClicked(series: Series) {
        if (series.isSponsoredContent) {
            CampaignsAnalytics.featuredPodcastsSponsoredContentClick(series)
        }

        // The choice is stored on the Series object itself rather than in this view, so it
        // survives when the row is rebound.
        series.isSubscribed = !series.isSubscribed
        binding.subscribeButton.setSubscribed(series.isSubscribed)
    }

    private fun setTagsText(tags: MutableList<String>) {
        with(binding.tags) {
            text = tags.joinToString(" | ")
            // Drop trailing tags until the text fits without ellipsis
            post {
                // Example: tags A, B and C that do not fit are retried as A and B, then as A
                // alone; a single tag is left ellipsized.
                if (UiUtils.isTextEllipsided(this) && tags.size > 1) {
                    tags.removeAt(tags.size - 1)
                    setTagsText(tags)
                }
            }
        }
    }

    private fun setupTags(series: Series) {
        val hasTaggings = !series.taggings.isNullOrEmpty()
        val hasTags = !series.tags.isNullOrEmpty()

        if (!hasTaggings && !hasTags) {
            binding.tags.visibility = View.GONE
            return
        }

        if (!hasTaggings) {
            // Converts plain tags into taggings so one loop handles both sources; the result is
            // written back into the series.
            series.taggings = Series.tagsToTaggings(series.tags)
        }

        val tags = ArrayList<String>()
        for (tagging in series.taggings) {
            val tag = tagging.tag
            if (tag != null && !tag.title.isNullOrEmpty()) {
                tags.add(tag.title)
                // Tags without a title are skipped and do not count toward the limit of three.
                if (tags.size >= 3) {
                    break
                }
            }
        }

        if (tags.isEmpty()) {
            binding.tags.visibility = View.GONE
            return
        }

        binding.tags.visibility = View.VISIBLE
        setTagsText(tags)
    }

    fun bind(series: Series) {
        val isNewSeries = seriesId.isNullOrEmpty() || seriesId != series.id
        if (isNewSeries) {
            trackImpressions = true
        }

        seriesId = series.id

        val isSponsoredContent = series.isSponsoredContent

        binding.title.text = series.title
        binding.sponsoredContentBadge.visibility = if (isSponsoredContent) View.VISIBLE else View.GONE
        binding.subscribeButton.setSubscribed(series.isSubscribed)
        binding.subscribeButton.isClickable = false
        setupTags(series)

        ImageLazy.getInstance(context).submit(
            ImageLazy.ListItemImageLoader(
                series.imageURL,
                binding.image,
                context
            )
        )

        // The listener is replaced on each bind, so a recycled row acts on the series it currently
        // shows.
        setOnClickListener {
            onItemClicked(series)
        }

        // A non-sponsored bind leaves trackImpressions set, while a sponsored one logs an
        // impression and clears it until a different series is bound.
        if (isSponsoredContent && (trackImpressions || isNewSeries)) {
            trackImpressions = false

            CampaignsAnalytics.featuredPodcastsSponsoredContentImpression(series)
        }
    }
}
