/*
 * Wraps a nullable list of CategoryLocality entries; fromJson parses it with Gson and returns null
 * for a null string instead of parsing.
 */
package com.melrolin.onboarding.models

import com.google.gson.Gson

data class CategoriesLocality(var categoriesLocality: ArrayList<CategoryLocality>? = null) {
    companion object {
        fun fromJson(jsonString: String?): com.melrolin.onboarding.models.CategoriesLocality? {
            return if (jsonString == null) null else Gson().fromJson(
                jsonString,
                com.melrolin.onboarding.models.CategoriesLocality::class.java
            )
        }
    }
}
