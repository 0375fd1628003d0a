/*
 * Maps lowercase two-letter country codes to English display names and to language codes, using
 * two static maps filled once in a static initializer with the same 59 keys. Lookups by code
 * lowercase their input and fall back to returning the input when the code is unknown.
 * getCountryCode performs the reverse search, from display name to code, by scanning the name map.
 */
package com.melrolin.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Countries {
    /**
     * Code to display name; every display name is distinct, so the reverse lookup by name has at
     * most one match.
     */
    private final static HashMap<String,String> sCountries = new HashMap<String, String>();
    /**
     * Code to language code; several countries share a language, such as us, gb and au all giving
     * en.
     */
    private final static HashMap<String, String> sCountriesLanguages = new HashMap<String, String>();
    static {
        // Keys are lowercase because every lookup by code lowercases its argument before calling
        // get.
        sCountries.put("gb", "UK");
        sCountries.put("ru", "Russia");
        sCountries.put("jp", "Japan");
        sCountries.put("in", "India");
        sCountries.put("es", "Spain");
        sCountries.put("de", "Germany");
        sCountries.put("fr", "France");
        sCountries.put("au", "Australia");
        sCountries.put("no", "Norway");
        sCountries.put("kr", "South Korea");
        sCountries.put("us", "US");
        sCountries.put("ca", "Canada");
        sCountries.put("br", "Brazil");
        sCountries.put("ar", "Argentina");
        sCountries.put("pt", "Portugal");
        sCountries.put("it", "Italy");
        sCountries.put("co", "Colombia");
        sCountries.put("il", "Israel");
        sCountries.put("nl", "Netherlands");
        sCountries.put("ie", "Ireland");
        sCountries.put("hk", "Hong Kong");
        sCountries.put("cn", "China");
        sCountries.put("za", "South Africa");
        sCountries.put("pl", "Poland");
        sCountries.put("nz", "New Zealand");
        sCountries.put("at", "Austria");
        sCountries.put("pe", "Peru");
        sCountries.put("dk", "Denmark");
        sCountries.put("ch", "Switzerland");
        sCountries.put("se", "Sweden");
        sCountries.put("be", "Belgium");
        sCountries.put("tw", "Taiwan");
        sCountries.put("cl", "Chile");
        sCountries.put("mx", "Mexico");
        sCountries.put("id", "Indonesia");
        sCountries.put("cz", "Czech Republic");
        sCountries.put("sg", "Singapore");
        sCountries.put("ve", "Venezuela");
        sCountries.put("ec", "Ecuador");
        sCountries.put("pr", "Puerto Rico");
        sCountries.put("sv", "El Salvador");
        sCountries.put("my", "Malaysia");
        sCountries.put("hu", "Hungary");
        sCountries.put("tr", "Turkey");
        sCountries.put("ph", "Philippines");
        sCountries.put("uy", "Uruguay");
        sCountries.put("ua", "Ukraine");
        sCountries.put("ng", "Nigeria");
        sCountries.put("gr", "Greece");
        sCountries.put("vn", "Vietnam");
        sCountries.put("cr", "Costa Rica");
        sCountries.put("th", "Thailand");
        sCountries.put("pa", "Panama");
        sCountries.put("pk", "Pakistan");
        sCountries.put("is", "Iceland");
        sCountries.put("gh", "Ghana");
        sCountries.put("ro", "Romania");
        sCountries.put("sk", "Slovakia");
        sCountries.put("fi", "Finland");

        // Filled with exactly the same keys as the name map, so any code with a display name also
        // has a language code.
        sCountriesLanguages.put("gb", "en");
        sCountriesLanguages.put("ru", "ru");
        sCountriesLanguages.put("jp", "ja");
        sCountriesLanguages.put("in", "hi");
        sCountriesLanguages.put("es", "es");
        sCountriesLanguages.put("de", "de");
        sCountriesLanguages.put("fr", "fr");
        sCountriesLanguages.put("au", "en");
        sCountriesLanguages.put("no", "no");
        sCountriesLanguages.put("kr", "ko");
        sCountriesLanguages.put("us", "en");
        sCountriesLanguages.put("ca", "en");
        sCountriesLanguages.put("br", "pt");
        sCountriesLanguages.put("ar", "es");
        sCountriesLanguages.put("pt", "pt");
        sCountriesLanguages.put("it", "it");
        sCountriesLanguages.put("co", "es");
        sCountriesLanguages.put("il", "he");
        sCountriesLanguages.put("nl", "nl");
        sCountriesLanguages.put("ie", "en");
        sCountriesLanguages.put("hk", "zh");
        sCountriesLanguages.put("cn", "zh");
        sCountriesLanguages.put("za", "af");
        sCountriesLanguages.put("pl", "pl");
        sCountriesLanguages.put("nz", "en");
        sCountriesLanguages.put("at", "de");
        sCountriesLanguages.put("pe", "es");
        sCountriesLanguages.put("dk", "da");
        sCountriesLanguages.put("ch", "de");
        sCountriesLanguages.put("se", "sv");
        sCountriesLanguages.put("be", "nl");
        sCountriesLanguages.put("tw", "zh");
        sCountriesLanguages.put("cl", "es");
        sCountriesLanguages.put("mx", "es");
        sCountriesLanguages.put("id", "id");
        sCountriesLanguages.put("cz", "cs");
        sCountriesLanguages.put("sg", "en");
        sCountriesLanguages.put("ve", "es");
        sCountriesLanguages.put("ec", "es");
        sCountriesLanguages.put("pr", "es");
        sCountriesLanguages.put("sv", "es");
        sCountriesLanguages.put("my", "ms");
        sCountriesLanguages.put("hu", "hu");
        sCountriesLanguages.put("tr", "tr");
        sCountriesLanguages.put("ph", "tl");
        sCountriesLanguages.put("uy", "es");
        sCountriesLanguages.put("ua", "uk");
        sCountriesLanguages.put("ng", "en");
        sCountriesLanguages.put("gr", "el");
        sCountriesLanguages.put("vn", "vi");
        sCountriesLanguages.put("cr", "es");
        sCountriesLanguages.put("th", "th");
        sCountriesLanguages.put("pa", "es");
        sCountriesLanguages.put("pk", "ur");
        sCountriesLanguages.put("is", "is");
        sCountriesLanguages.put("gh", "en");
        sCountriesLanguages.put("ro", "ro");
        sCountriesLanguages.put("sk", "sk");
        sCountriesLanguages.put("fi", "fi");
    }

    public static HashMap<String, String> getCountries() {
        // Returns the static map itself rather than a copy, so any change a caller makes alters
        // results for all later lookups.
        return sCountries;
    }

    public static String getCountryCode(Context context, String name) {
        // The name must match a display name exactly, case included: Spain gives es, while spain
        // or an unknown name gives null.
        return getKeyByValue(sCountries, name);
    }

    public static String getCountryLanguageCode(String countryCode) {
        // Null or empty input returns an empty string rather than a code.
        if (TextUtils.isEmpty(countryCode)) return "";
        // Lowercasing lets GB and gb resolve to the same entry.
        String lang = sCountriesLanguages.get(countryCode.toLowerCase());
        // Unknown codes are returned unchanged, in the caller's case: BR gives pt, but XX gives
        // XX.
        return (lang != null) ? lang : countryCode;
    }

    public static String getCountryName(String code) {
        // The code must be non-null, since it is lowercased before lookup; DE gives Germany and an
        // unknown code comes back exactly as passed.
        String country = sCountries.get(code.toLowerCase());
        return (country != null) ? country : code;
    }

    private static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        // Linear scan over the entries, returning the first whose value equals the target; HashMap
        // iteration order is unspecified, which matters only when values repeat.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        // No matching value, including a null target since no stored value is null, yields null.
        return null;
    }
}
