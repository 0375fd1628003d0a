/*
 * Holds a content filter whose identity is its language code alone: equals and hashCode ignore
 * title, lookup and the other fields, so filters that share a language collapse to one entry in
 * hash-based collections.
 */
package com.melrolin.models.playerfm;

public class Filter {
    public String customLookup;
    public String shortTitle;

    /** Language code of the language. */
    public String language;

    public String title;
    public String lookup;

    public Filter() {
    }

    public Filter(String language, String title, String lookup) {
        this.language = language;
        this.title = title;
        this.lookup = lookup;
    }

    public Filter(String language) {
        this.language = language;
    }

    @Override
    public boolean equals(Object o) {
        // Two filters whose language is null count as equal, and hashCode gives both 0.
        return language == null && ((Filter) o).language == null
                || language != null && language.equals(((Filter) o).language);
    }

    @Override
    public int hashCode() {
        if (language != null) {
            return language.hashCode();
        }
        return 0;
    }

}
