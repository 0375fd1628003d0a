/*
 * Pairs a nullable name with a locality value defaulting to 0f; fromJson parses one entry with
 * Gson, returning null for null input.
 */
package com.melrolin.onboarding.models

import com.google.gson.Gson

data class CategoryLocality(var name: String? = null, var locality: Float = 0f) {
    companion object {
        fun fromJson(jsonString: String?): com.melrolin.onboarding.models.CategoryLocality? {
            return if (jsonString == null) null else Gson().fromJson(
                jsonString,
                com.melrolin.onboarding.models.CategoryLocality::class.java
            )
        }
    }
}
