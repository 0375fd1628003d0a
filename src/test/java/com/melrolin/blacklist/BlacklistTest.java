/*
 * Checks that, with two subscriptions parsed, a blacklist that names one of their feeds makes the
 * settings screen show a dialog. Confirming that dialog removes only the matching channel. The
 * remote config must already be ready. The settings activity is built before the blacklist is set,
 * so a screen exists to host the dialog.
 */
package com.melrolin.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melrolin.AppTest;
import com.melrolin.FeedServer;
import com.melrolin.Host;
import com.melrolin.config.RemoteConfig;
import com.melrolin.database.DB;
import com.melrolin.parser.FeedManager;
import com.melrolin.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The remote config is applied at the start; its feed blacklist is checked against the
 * subscriptions, and an app screen offers to remove the blacklisted ones.
 */
public class BlacklistTest extends AppTest {
    @Test
    public void blacklistedSubscriptionIsOfferedForRemoval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(RemoteConfig.INSTANCE.isReady());
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("rss2.xml"));
            FeedManager.parse(app, server.url("atom.xml"));
        }
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // The list is comma separated. "rss2.xml" matches the first subscription's feed link, and
        // the other entry matches neither subscription.
        FeedsBlacklistManager.INSTANCE.initialize(app, "nowhere.example, rss2.xml");
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // There are two channels before and one after. The atom feed remains, as the next
        // assertion confirms by matching the end of its feed link.
        Host.waitFor(() -> Host.count(DB.Channel.CONTENT_URI, null) == 1);
        assertEquals(1, Host.count(DB.Channel.CONTENT_URI, "ch_feedlink LIKE ?", "%atom.xml"));
    }
}
