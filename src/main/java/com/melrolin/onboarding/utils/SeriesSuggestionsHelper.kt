/*
 * Assigns ranking scores to lists of Series and then reorders them with random weighting.
 * scoreSeries gives scores that shrink geometrically in list order. The topic variant derives the
 * starting score from CategoriesLocalityHelper. seriesWeightedShuffle then sorts by score times a
 * random draw. The constants are pairs of starting score and decay factor for scoreSeries.
 */
package com.melrolin.onboarding.utils

import android.content.Context
import com.melrolin.models.playerfm.Series
import java.util.ArrayList
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

/**
 * Helper responsible to provide needed data to onboarding series suggestions.
 */

object SeriesSuggestionsHelper {

    @JvmStatic
    val countrySuggestionExclusion = arrayListOf<String>()

    const val SERIES_SCORE_INITIAL_NORMALIZE = 1.0f
    const val SERIES_SCORE_DECAY_NORMALIZE = 0.9f

    const val SERIES_SCORE_INITIAL_POPULAR = 0.6f
    const val SERIES_SCORE_DECAY_POPULAR = 0.9f

    const val SERIES_SCORE_INITIAL_CATALOGUE = 0.5f
    const val SERIES_SCORE_DECAY_CATALOGUE = 0.9f

    const val SERIES_SCORE_INITIAL_DEFAULT = 1.0f
    const val SERIES_SCORE_DECAY_DEFAULT = 0.9f

    const val SERIES_SCORE_INITIAL_FALLBACK = 0.01f
    const val SERIES_SCORE_DECAY_FALLBACK = 1.0f

    const val SERIES_SCORE_DECAY_LOCALITY = 0.9f

    init {
        // Exclude US, Germany, China, Russia, Brazil, France.
        countrySuggestionExclusion.add("us")
        countrySuggestionExclusion.add("de")
        countrySuggestionExclusion.add("cn")
        countrySuggestionExclusion.add("ru")
        countrySuggestionExclusion.add("br")
        countrySuggestionExclusion.add("fr")
    }

    private fun getAccentuatedLocality(locality: Float, accentuateFactor: Float): Float {
        // This pushes locality away from the neutral 1.0. For locality 0.75 with factor 1.5:
        // 0.25^1.5 = 0.125, giving 1.125. Locality 0.25 gives 0.875, and 0.5 gives exactly 1.0
        // because sign(0) is 0.
        return (1 + sign(locality - 0.5) * abs(locality - 0.5).pow(accentuateFactor.toDouble())).toFloat()
    }

    private fun getWeightedLocality(locality: Float): Float {
        return getAccentuatedLocality(locality, 1.5f)
    }

    @JvmStatic
    fun scoreSeries(series: ArrayList<Series>?, scoreInitial: Float, scoreDecay: Float) {
        // Existing scores are overwritten in list order. For initial 1.0 and decay 0.9 the scores
        // are 1.0, 0.9, 0.81, and so on. A null or empty list is left untouched.
        if (series.isNullOrEmpty()) return
        var score = scoreInitial
        for (seriesItem in series) {
            seriesItem.score = score
            score *= scoreDecay
        }
    }

    @JvmStatic
    fun scoreSeriesBasedOnTopicLocality(
        context: Context,
        series: ArrayList<Series>?,
        topicSlugString: String,
        scoreDecay: Float
    ) {
        if (series.isNullOrEmpty()) return
        // The key is lowercased here with ROOT and again inside getCategoryLocality with the
        // default locale. An unknown topic gives locality 0.5, which means a starting score of
        // 1.0.
        val key = topicSlugString.toLowerCase(Locale.ROOT)
        val locality = CategoriesLocalityHelper.getCategoryLocality(context, key)
        scoreSeries(series, getWeightedLocality(locality), scoreDecay)
    }

    @JvmStatic
    fun seriesWeightedShuffle(seriesList: ArrayList<Series>) {
        for (seriesItem in seriesList) {
            // Math.random is in [0, 1), so with scores 1.0 and 0.5 the lower-scored item lands
            // first with probability 0.25. A score of 0 always draws 0.
            val random = seriesItem.score * Math.random()
            seriesItem.scoreTmp = random.toFloat()
        }
        seriesList.sortWith { o1, o2 ->
            o1.scoreTmp.compareTo(o2.scoreTmp)
        }
        // The sort is ascending, so reversing it puts the highest draw first.
        seriesList.reverse()
    }

}
