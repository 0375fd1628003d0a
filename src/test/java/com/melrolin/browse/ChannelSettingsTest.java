/*
 * Opens channel settings for Harbour Talk from the channels tab and drives each control on its
 * row: the cleanup limit with a bad and a good number, three on/off switches, the login, the
 * validate button and deletion. Changes are checked in the stored channel row through setting, or
 * through the credential helpers. The waits are needed because the row and the stored values
 * update after the click.
 */
package com.melrolin.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.melrolin.ActivityChanSettings;
import com.melrolin.ActivityValidateFeed;
import com.melrolin.AppTest;
import com.melrolin.FeedServer;
import com.melrolin.FragmentChannels;
import com.melrolin.Host;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.parser.FeedManager;
import com.melrolin.utils.Misc;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Channel settings (ActivityChanSettings) as opened from the channels tab.
 */
public class ChannelSettingsTest extends AppTest {
    private final Application app = Screen.app();

    /**
     * Reads one column of the channel row with the given id as text, for example "1" for a switch
     * that is on.
     */
    private static String setting(long channel, String column) {
        return Screen.value(DB.Channel.CONTENT_URI, channel, column);
    }

    /**
     * Clicks the switch on the Harbour Talk row and runs queued main-thread work, so any dialog
     * the click opens is showing when the caller continues.
     */
    private static CompoundButton toggle(ListView rows, int id) {
        CompoundButton button = Screen.row(rows, R.id.textView1, "Harbour Talk").findViewById(id);
        button.performClick();
        Screen.idle();
        return button;
    }

    /** Types into the fields of the dialog on screen and presses OK. */
    private static void enter(int field, String text, int field2, String text2) {
        // Works on whichever dialog opened last, so it must be called right after the click that
        // opened the wanted dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        // A second field id of 0 means the dialog has one field, and text2 is then ignored.
        if (field2 != 0) ((EditText) dialog.findViewById(field2)).setText(text2);
        Screen.ok();
    }

    @Test
    public void channelSettingsSwitchesCacheLimitCredentialsValidateAndDelete() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FeedManager.parse(app, server.url("rss2.xml"));
            long harbour = Screen.channelId("Harbour Talk");
            ListView channels = Screen.fragment(Screen.main(0), FragmentChannels.class).getListView();
            Screen.settle(() -> Screen.texts(channels, R.id.title).size() == 1);
            Screen.contextMenu(Screen.row(channels, R.id.title, "Harbour Talk"), "Settings");
            ActivityChanSettings settings = Screen.start(ActivityChanSettings.class, shadowOf(app).getNextStartedActivity());
            ListView rows = settings.findViewById(android.R.id.list);
            Screen.settle(() -> Screen.texts(rows, R.id.textView1).equals(Arrays.asList("Harbour Talk")));

            toggle(rows, R.id.switch4);
            // "ten" is not a whole number, so a toast appears and no limit is stored.
            enter(R.id.editText1, "ten", 0, null);
            assertEquals("Please enter a whole number", ShadowToast.getTextOfLatestToast());
            // Switching off again must leave the switch unchecked. It is then switched on once
            // more so a valid number can be entered.
            toggle(rows, R.id.switch4);
            Screen.settle(() -> !((CompoundButton) Screen.row(rows, R.id.textView1, "Harbour Talk").findViewById(R.id.switch4)).isChecked());
            toggle(rows, R.id.switch4);
            enter(R.id.editText1, "5", 0, null);
            // The limit is stored as "5", and the switch label then carries the number, as in
            // "Auto cleanup (keep 5 episodes)".
            Screen.settle(() -> "5".equals(setting(harbour, "ch_climit")));
            Screen.settle(() -> "Auto cleanup (keep 5 episodes)".contentEquals(
                    ((CompoundButton) Screen.row(rows, R.id.textView1, "Harbour Talk").findViewById(R.id.switch4)).getText()));

            // Switches 1, 2 and 3 each store "1", in ch_autod, ch_notif and ch_disabled
            // respectively.
            toggle(rows, R.id.switch1);
            Screen.settle(() -> "1".equals(setting(harbour, "ch_autod")));
            toggle(rows, R.id.switch2);
            Screen.settle(() -> "1".equals(setting(harbour, "ch_notif")));
            toggle(rows, R.id.switch3);
            Screen.settle(() -> "1".equals(setting(harbour, "ch_disabled")));

            toggle(rows, R.id.switch5);
            // The login dialog has two fields: the user name, then the password.
            enter(R.id.editText1, "anna", R.id.editText2, "s3cret");
            Screen.settle(() -> Misc.loadPodcastCredentialsPlain(app, server.url("rss2.xml")) != null);
            assertEquals(Pair.create("anna", "s3cret"), Misc.loadPodcastCredentialsPlain(app, server.url("rss2.xml")));
            // A colon in the password is part of it.
            Misc.savePodcastCredentials(app, server.url("rss2.xml"), "anna", "s3:cret");
            assertEquals(Pair.create("anna", "s3:cret"), Misc.loadPodcastCredentialsPlain(app, server.url("rss2.xml")));

            Screen.row(rows, R.id.textView1, "Harbour Talk").findViewById(R.id.button2).performClick();
            Intent validate = shadowOf(app).getNextStartedActivity();
            // Validation opens ActivityValidateFeed with the channel's feed link as the intent
            // data.
            assertEquals(ActivityValidateFeed.class.getName(), validate.getComponent().getClassName());
            assertEquals(Uri.parse(server.url("rss2.xml")), validate.getData());

            Screen.row(rows, R.id.textView1, "Harbour Talk").findViewById(R.id.button1).performClick();
            // Deletion asks for confirmation first. Afterwards the row is gone and no channel
            // title remains for the feed link.
            Screen.ok();
            Screen.settle(() -> Screen.texts(rows, R.id.textView1).isEmpty());
            assertEquals(null, Host.channelTitle(server.url("rss2.xml")));
        }
    }
}
