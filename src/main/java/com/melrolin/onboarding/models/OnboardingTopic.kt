/*
 * Describes an onboarding topic with titles, flags, per-country variants and nested sub-topics.
 */
package com.melrolin.onboarding.models

data class OnboardingTopic(
    var id: String? = null, var title: String? = null, var shortTitle: String? = null,
    var slug: String? = null, var container: Boolean = false, var evergreen: Boolean = false,
    var countries: ArrayList<OnboardingCountry>? = null, var subTopics: ArrayList<OnboardingTopic>? = null,
    var iconRes: Int = 0
) {
    override fun equals(other: Any?): Boolean {
        // Equality uses id alone, so topics differing only in titles match; hashCode agrees,
        // giving 0 for a null id.
        return id == (other as OnboardingTopic?)?.id
    }

    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }
}
