/*
 * Static wrappers over android.util.Log. Info output is gated by isLoggingEnabled, which returns
 * false, so only logWarning and logError reach the log; logDebug and logTrace write nothing either
 * way.
 */
package ads.sdk.util;

import android.util.Log;

public class Logger {

    private static boolean isLoggingEnabled() {
        return false;
    }

    public static void logInfo(String tag, String message) {
        if (!isLoggingEnabled()) {
            return;
        }

        Log.i(tag, message);
    }

    public static void logDebug(String tag, String message) {
        if (!isLoggingEnabled()) {
            return;
        }
    }

    public static void logTrace(String tag, String message) {
        if (!isLoggingEnabled()) {
            return;
        }
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, "(Rel) "+message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

}
