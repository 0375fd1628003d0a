/*
 * Small working replacement for the ad platform's push notification helper (no registry serves
 * it): reads a pushed message, builds the intent it opens and shows it as a notification.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationHelper {
    private static final String CHANNEL_ID = "push_messages";

    private NotificationHelper() {
    }

    public static final class Notification {
        public final String title;
        public final String body;
        public final String category;
        public final String deepLink;

        Notification(String title, String body, String category, String deepLink) {
            this.title = title;
            this.body = body;
            this.category = category;
            this.deepLink = deepLink;
        }
    }

    /** The message's fields, or null when the text is no message. */
    public static Notification parseMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            return new Notification(message.optString("title", null), message.optString("body", null),
                    message.optString("category", null), message.optString("deepLink", null));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /** Opens the app with the category as the intent's action. */
    public static Intent buildIntent(Context context, String category) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.setAction(category);
        }
        return intent;
    }

    public static void showNotification(Context context, Notification notification, int smallIcon, int color,
                                        Intent intent, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setColor(color)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
