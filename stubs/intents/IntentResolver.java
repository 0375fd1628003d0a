/*
 * Small working replacement for the ad platform's intent resolver (no registry serves it): a
 * message category that names one of the app's screens opens that screen.
 */
package intents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class IntentResolver {
    private IntentResolver() {
    }

    /** An intent for the app's activity whose class name is the category, or null. */
    public static Intent resolveIntent(Context context, String category) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    String simpleName = activity.name.substring(activity.name.lastIndexOf('.') + 1);
                    if (simpleName.equalsIgnoreCase(category)) {
                        return new Intent().setClassName(context, activity.name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
