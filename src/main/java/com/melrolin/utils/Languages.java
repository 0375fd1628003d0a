package com.melrolin.utils;

import java.util.Locale;

/**
 * Display names of language codes.
 */
public class Languages {

    /** The language's name in the current locale, e.g. "German" for "de". */
    public static String getLanguageName(String languageCode) {
        return new Locale(languageCode).getDisplayLanguage();
    }
}
