package com.melrolin.utils;

import com.melrolin.languages.AppLanguageHelper;

/**
 * Whether a language is one the app offers (the languages of AppLanguageHelper).
 */
public class LanguagesHelper {

    public static boolean isLanguageSupported(String languageCode) {
        return AppLanguageHelper.getLanguageName(languageCode) != null;
    }

    public static boolean isCurrentLanguageSupported() {
        return isLanguageSupported(LocaleHelper.getLanguage());
    }
}
