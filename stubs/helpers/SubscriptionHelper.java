/*
 * Small working replacement for the helper the app imports as helpers.SubscriptionHelper (no
 * registry serves it): opens the store's page where the user manages subscriptions.
 */
package helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class SubscriptionHelper {
    private SubscriptionHelper() {
    }

    public static void manageSubscription(Activity activity) {
        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
