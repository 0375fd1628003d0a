package com.melrolin.onboarding.utils

import android.content.Context
import com.melrolin.utils.LanguagesHelper
import com.melrolin.utils.LocaleHelper

/**
 * Helper responsible to provide the resources for onboarding.
 *
 */

object OnboardingHelper {

    /**
     * Returns the locale language only when it is supported and an onboarding_<language>.json
     * asset exists. Otherwise it returns "en".
     */
    fun getOnboardingLanguage(context: Context): String {
        val defaultLanguage = "en"
        if (!LanguagesHelper.isCurrentLanguageSupported()) return defaultLanguage
        val currentLocaleLanguage = LocaleHelper.language
        // if there is onboarding config for locale language - return current language,
        // otherwise return default language
        return if (OnboardingTopicsHelper.onboardingTopicsConfigExist(context, currentLocaleLanguage))
            currentLocaleLanguage
        else
            defaultLanguage
    }

}
