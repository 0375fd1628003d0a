/*
 * Loads category-to-locality pairs from a JSON asset once, keeps them in this object, and looks up
 * a float locality for a category key. Both public methods go through the same lazy loader, so
 * whichever runs first does the read. A missing key or missing data gives 0.5.
 */
package com.melrolin.onboarding.utils

import android.content.Context
import com.melrolin.onboarding.models.CategoriesLocality
import com.melrolin.onboarding.models.CategoryLocality
import com.melrolin.utils.FileUtils
import java.util.ArrayList
import java.util.Locale

/**
 * Helper to provide CategoriesLocality based on data in the assets file
 * onboarding/categories_locality.json
 *
 */

object CategoriesLocalityHelper {

    private var categoriesLocalityInstance: ArrayList<CategoryLocality>? = null

    private fun getLocalitiesInstance(context: Context): ArrayList<CategoryLocality>? {
        if (categoriesLocalityInstance == null) { // load instance only once
            try {
                val categoriesLocality = CategoriesLocality.fromJson(
                    FileUtils.getStringFromAssetsFile(
                        context.applicationContext,
                        "onboarding/categories_locality.json"
                    )
                )
                // A null parse result is cached as an empty list, so the asset is not read again.
                // An exception leaves the cache null, so the next call retries and
                // getCategoriesLocality returns null.
                categoriesLocalityInstance = categoriesLocality?.categoriesLocality ?: arrayListOf()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        return categoriesLocalityInstance
    }

    fun getCategoriesLocality(
        context: Context
    ): ArrayList<CategoryLocality>? {
        return getLocalitiesInstance(context)
    }

    fun getCategoryLocality(
        context: Context,
        category: String
    ): Float {
        val defaultLocality = 0.5f
        // The return statements inside let exit getCategoryLocality directly. The elvis default
        // covers only a null cache.
        return getLocalitiesInstance(context)?.let { localities ->
            for (categoryLocality in localities) {
                val (categoryKey, _locality) = categoryLocality
                // The first matching entry wins. Only the argument is lowercased, so keys in the
                // data must already be lowercase to match.
                if (categoryKey == category.toLowerCase(Locale.getDefault())) {
                    return _locality
                }
            }
            return defaultLocality
        } ?: defaultLocality
    }

}
