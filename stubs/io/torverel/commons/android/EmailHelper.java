/*
 * Small working replacement for the commons library's EmailHelper (no registry serves it): opens
 * the user's mail app with an email to support carrying the app's details.
 */
package io.torverel.commons.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public final class EmailHelper {
    private EmailHelper() {
    }

    public static final class EmailContent {
        final String subject;
        final String text;
        final List<String> purchases;
        final String userId;

        public EmailContent(String subject, String text, List<String> purchases, String userId) {
            this.subject = subject;
            this.text = text;
            this.purchases = purchases;
            this.userId = userId;
        }
    }

    public static void sendEmail(Context context, String address, EmailContent content) {
        StringBuilder body = new StringBuilder();
        if (content.text != null) {
            body.append(content.text).append("\n\n");
        }
        body.append("User: ").append(content.userId).append('\n');
        if (content.purchases != null && !content.purchases.isEmpty()) {
            body.append("Purchases: ").append(String.join(", ", content.purchases)).append('\n');
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, content.subject);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
