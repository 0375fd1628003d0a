package com.melrolin.utils;

import java.util.Locale;

/**
 * Number parsing that tolerates missing or malformed text, and short counts for display.
 */
public class NumberUtils {

    /** 0 for null or malformed text. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** 0 for null or malformed text. */
    public static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** 950 stays "950", 1234 gives "1.2K", 2500000 gives "2.5M". */
    public static String getPrettyCount(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 999950) {
            return String.format(Locale.US, "%.1fK", count / 1000f).replace(".0K", "K");
        }
        return String.format(Locale.US, "%.1fM", count / 1000000f).replace(".0M", "M");
    }
}
