/*
 * Maps a country code to the sub-topics that country uses.
 */
package com.melrolin.onboarding.models

data class OnboardingCountry(var countryCode: String? = null, var subTopics: ArrayList<OnboardingTopic>? = null)
