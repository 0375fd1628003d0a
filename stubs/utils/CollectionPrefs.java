/*
 * Stand-in for the email-collection library's stored state: whether an address was collected and
 * which popup kinds the user skipped, kept in SharedPreferences.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

import model.UiType;

public final class CollectionPrefs {
    private static final String FILE = "email_collection";
    private static final String KEY_COLLECTED = "email_collected";
    private static final String KEY_SKIPPED = "skipped_";

    private CollectionPrefs() {
    }

    public static void markEmailCollected(Context context, boolean collected) {
        prefs(context).edit().putBoolean(KEY_COLLECTED, collected).apply();
    }

    public static boolean isEmailCollected(Context context) {
        return prefs(context).getBoolean(KEY_COLLECTED, false);
    }

    public static void recordSkip(Context context, UiType type, boolean skipped) {
        prefs(context).edit().putBoolean(KEY_SKIPPED + type.name(), skipped).apply();
    }

    public static boolean isSkipped(Context context, UiType type) {
        return prefs(context).getBoolean(KEY_SKIPPED + type.name(), false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
