package com.melrolin.utils

import java.util.Locale

/**
 * Java's Locale reports the legacy codes "in" and "iw"; these and "nb" are mapped so callers get
 * "id", "he" or "no".
 */
object LocaleHelper {

    // Returns the language code for the current locale.
    @JvmStatic
    val language: String
        get() {
            // Some language codes are converted to their alternative forms.
            return when (val language = Locale.getDefault().language.lowercase(Locale.getDefault())) {
                "in" -> {
                    "id" // Indonesian
                }
                "iw" -> {
                    "he" // Hebrew
                }
                "nb" -> {
                    "no" //Norwegian
                }
                else -> {
                    language
                }
            }
        }
}
