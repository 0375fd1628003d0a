/*
 * Holds the Gson-parsed topic list; invalidateForCountry prunes that same list in place and may
 * swap each kept topic's sub-topics.
 */
package com.melrolin.onboarding.models

import com.google.gson.Gson
import com.melrolin.onboarding.utils.OnboardingTopicsHelper

class OnboardingTopicsConfig {
    var topics: ArrayList<OnboardingTopic>? = null

    // Drops topics not available for the given country and applies that country's sub-topics.
    fun invalidateForCountry(countryCode: String?) {
        // With no topics or no country code, the list is left untouched.
        if (topics.isNullOrEmpty() || countryCode.isNullOrEmpty()) return
        val filteredTopics = topics
        if (filteredTopics != null) {
            val it = filteredTopics.iterator()
            while (it.hasNext()) {
                val topic = it.next()
                var match = false
                // Topics with no country entries are kept unfiltered.
                if (topic.countries.isNullOrEmpty()) continue
                topic.countries?.forEach { country: OnboardingCountry ->
                    if ("DEFAULT-LANGUAGE-COUNTRIES" == country.countryCode){
                        match = match || OnboardingTopicsHelper.defaultLanguageCountries.contains(countryCode.lowercase())
                    } else if (!match && countryCode.lowercase() == country.countryCode) {
                        match = true
                    }
                    // Sub-topics are replaced only from an entry naming the lowercased code
                    // itself, not from the marker; e.g. "US" needs an entry "us".
                    if (!country.subTopics.isNullOrEmpty() && match && countryCode.lowercase() == country.countryCode) {
                        topic.subTopics = country.subTopics
                    }
                }

                if (!match) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping.
                    it.remove()
                }
            }
        }
    }

    companion object {
        fun fromJson(jsonString: String?): OnboardingTopicsConfig? {
            return if (jsonString == null) null else Gson().fromJson(jsonString, OnboardingTopicsConfig::class.java)
        }
    }
}
