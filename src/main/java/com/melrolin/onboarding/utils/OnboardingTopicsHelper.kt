/*
 * Finds and loads per-language onboarding topic configs from assets. The file path is built from a
 * lowercased language code. onboardingTopicsConfigExist only checks that the asset opens.
 * loadOnboardingTopicsConfig reads and parses it, returning null on any failure. The object also
 * holds a fixed list of two-letter lowercase codes, filled once on first access.
 */
package com.melrolin.onboarding.utils

import android.content.Context
import android.content.res.AssetManager
import com.melrolin.onboarding.models.OnboardingTopicsConfig
import com.melrolin.utils.FileUtils
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Locale

/**
 * Helper responsible to provide onboarding topics configs.
 *
 */

object OnboardingTopicsHelper {

    /**
     * The val fixes only the reference. The ArrayList itself stays mutable and public, so any
     * caller can add or remove codes for everyone.
     */
    val defaultLanguageCountries = arrayListOf<String>()

    /**
     * As a const val, this text is inlined into callers at compile time. Callers compiled against
     * an older value keep the old text until they are rebuilt.
     */
    const val KEY_DEFAULT_LANGUAGE_COUNTRIES = "DEFAULT-LANGUAGE-COUNTRIES"

    /**
     * This block runs after the property initializer above it, because Kotlin runs object
     * initializers in declaration order. Moving the list declaration below this block would make
     * these add calls run on an uninitialized list. The 73 entries are not in alphabetical order
     * (for example, es comes before de), so a lookup must not assume a sorted list.
     */
    init {
        defaultLanguageCountries.add("ae")
        defaultLanguageCountries.add("ar")
        defaultLanguageCountries.add("au")
        defaultLanguageCountries.add("at")
        defaultLanguageCountries.add("be")
        defaultLanguageCountries.add("bg")
        defaultLanguageCountries.add("br")
        defaultLanguageCountries.add("ca")
        defaultLanguageCountries.add("ch")
        defaultLanguageCountries.add("cl")
        defaultLanguageCountries.add("cn")
        defaultLanguageCountries.add("co")
        defaultLanguageCountries.add("cr")
        defaultLanguageCountries.add("cz")
        defaultLanguageCountries.add("ec")
        defaultLanguageCountries.add("eg")
        defaultLanguageCountries.add("es")
        defaultLanguageCountries.add("de")
        defaultLanguageCountries.add("dk")
        defaultLanguageCountries.add("ee")
        defaultLanguageCountries.add("fi")
        defaultLanguageCountries.add("fr")
        defaultLanguageCountries.add("gb")
        defaultLanguageCountries.add("gr")
        defaultLanguageCountries.add("gt")
        defaultLanguageCountries.add("hk")
        defaultLanguageCountries.add("hn")
        defaultLanguageCountries.add("hr")
        defaultLanguageCountries.add("hu")
        defaultLanguageCountries.add("id")
        defaultLanguageCountries.add("ie")
        defaultLanguageCountries.add("in")
        defaultLanguageCountries.add("il")
        defaultLanguageCountries.add("ir")
        defaultLanguageCountries.add("is")
        defaultLanguageCountries.add("it")
        defaultLanguageCountries.add("jp")
        defaultLanguageCountries.add("kr")
        defaultLanguageCountries.add("lv")
        defaultLanguageCountries.add("lt")
        defaultLanguageCountries.add("my")
        defaultLanguageCountries.add("mx")
        defaultLanguageCountries.add("ng")
        defaultLanguageCountries.add("ni")
        defaultLanguageCountries.add("nl")
        defaultLanguageCountries.add("no")
        defaultLanguageCountries.add("nz")
        defaultLanguageCountries.add("pa")
        defaultLanguageCountries.add("pe")
        defaultLanguageCountries.add("ph")
        defaultLanguageCountries.add("pk")
        defaultLanguageCountries.add("pl")
        defaultLanguageCountries.add("pr")
        defaultLanguageCountries.add("pt")
        defaultLanguageCountries.add("py")
        defaultLanguageCountries.add("ro")
        defaultLanguageCountries.add("rs")
        defaultLanguageCountries.add("ru")
        defaultLanguageCountries.add("sa")
        defaultLanguageCountries.add("se")
        defaultLanguageCountries.add("sg")
        defaultLanguageCountries.add("si")
        defaultLanguageCountries.add("sk")
        defaultLanguageCountries.add("sv")
        defaultLanguageCountries.add("th")
        defaultLanguageCountries.add("tr")
        defaultLanguageCountries.add("tw")
        defaultLanguageCountries.add("ua")
        defaultLanguageCountries.add("us")
        defaultLanguageCountries.add("uy")
        defaultLanguageCountries.add("ve")
        defaultLanguageCountries.add("vn")
        defaultLanguageCountries.add("za")
    }

    @JvmStatic
    fun loadOnboardingTopicsConfig(context: Context, languageCode: String): OnboardingTopicsConfig? {
        try {
            // This directory and file-name pattern must stay the same as the one in
            // onboardingTopicsConfigExist. Otherwise that check can report true while loading here
            // still returns null.
            val configPath = "onboarding/config" // For config file loaded from assets folder.
            val configStr = FileUtils.getStringFromAssetsFile(
                context.applicationContext,
                "${configPath}/onboarding_${languageCode.toLowerCase(Locale.getDefault())}.json"
            )
            // The result is whatever fromJson returns. A missing asset, an unreadable file or a
            // parse exception falls through to the catch and yields null instead of throwing.
            return OnboardingTopicsConfig.fromJson(configStr)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun onboardingTopicsConfigExist(context: Context, languageCode: String): Boolean {
        var isInputStream = false
        // This uses the given context's resources directly, while loading uses the application
        // context. Both reach the same assets folder.
        val assets: AssetManager = context.resources.assets
        var asset: InputStream? = null
        try {
            // For example, "PT" becomes onboarding/config/onboarding_pt.json. Existence is tested
            // only by trying to open the file.
            asset = assets.open("onboarding/config/onboarding_${languageCode.toLowerCase(Locale.getDefault())}.json")
            // The flag is set only after open succeeds, so the finally block never tries to close
            // a stream that was never opened.
            isInputStream = true
            asset.close()
            return true
        } catch (e: IOException) {
            // no config asset for this language
        } finally {
            if (isInputStream && asset != null) {
                try {
                    asset.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // This is reached only when open threw an IOException. Exceptions of any other type
        // propagate to the caller.
        return false
    }

}
