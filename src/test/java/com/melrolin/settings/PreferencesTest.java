/*
 * Exercises the legacy Preferences screen. Each check box row is matched with the PrefUtils getter
 * the app reads; the test checks that the row shows that value and that a tap flips it. List rows
 * are chosen from framework dialogs, the ringtone row gets a result fed back, and the sleep row
 * moves Playback.sleep. Further tests follow the store and credits rows to the intents they start,
 * and open Preferences from Melrolin's menu to check that classic mode and refresh on power reach
 * the running activity, its downloads tab, and the package manager. The event bus is reset and the
 * sleep time set before each test.
 */
package com.melrolin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.ActivityHtml;
import com.melrolin.AppTest;
import com.melrolin.Automatics;
import com.melrolin.FragmentDownloads;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.Preferences;
import com.melrolin.R;

import android.app.Activity;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.melrolin.media.playback.Playback;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The framework settings screen, opened from Melrolin's menu.
 */
public class PreferencesTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshEventBus() {
        // Gives each test a new default bus, so screens from earlier tests do not receive events.
        Screens.resetEventBus();
        // Starts every test from the same sleep time, independent of what an earlier test left in
        // the static field.
        Playback.sleep = Long.MAX_VALUE;
    }

    private static boolean classicMode(FragmentDownloads tab) throws Exception {
        // mClassicMode is private, so reflection is the only way to read the mode the tab itself
        // holds.
        java.lang.reflect.Field f = FragmentDownloads.class.getDeclaredField("mClassicMode");
        f.setAccessible(true);
        return f.getBoolean(tab);
    }

    private Preferences open() {
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    private static void pick(int item) {
        // The legacy screen shows framework dialogs, so this casts to android.app.AlertDialog,
        // unlike the appcompat dialogs in the other tests; idling then runs whatever the selection
        // posted.
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyPreferenceWritesTheSettingTheAppReads() {
        // A LinkedHashMap keeps insertion order, so the rows are tapped in a fixed order; each key
        // is a preference key and each supplier is the getter the app reads.
        Map<String, Supplier<Boolean>> checkBoxes = new LinkedHashMap<>();
        checkBoxes.put("continuous_play", () -> PrefUtils.getContinuousPlay(app));
        checkBoxes.put("delete_when_listened", () -> PrefUtils.getDeleteWhenListened(app));
        checkBoxes.put("resume_after_noisy", () -> PrefUtils.getResumeAfterPlugin(app));
        checkBoxes.put("act_as_fwd_rwd", () -> PrefUtils.actAsFwdRew(app));
        checkBoxes.put("disable_peripherals", () -> PrefUtils.getDisablePeripherals(app));
        checkBoxes.put("misbehave_focus", () -> PrefUtils.getAudioFocusMisbehave(app));
        checkBoxes.put("playlist_streams", () -> PrefUtils.playlistStreamsEnabled(app));
        checkBoxes.put("classic_mode", () -> PrefUtils.getClassicMode(app));
        checkBoxes.put("show_navigation_tabs", () -> PrefUtils.showNavigationTabs(app));
        checkBoxes.put("show_player", () -> PrefUtils.alwaysShowPlayerInPlaylist(app));
        checkBoxes.put("downloads_top", () -> PrefUtils.getDownloadsTop(app));
        checkBoxes.put("refresh_on_launch", () -> PrefUtils.getRefreshOnLaunch(app));
        checkBoxes.put("auto_download", () -> PrefUtils.getAutoDownload(app));
        checkBoxes.put("require_wifi_auto", () -> PrefUtils.getRequireWifiAuto(app));
        checkBoxes.put("require_battery_auto", () -> PrefUtils.getRequireBatteryAuto(app));
        checkBoxes.put("require_power_auto", () -> PrefUtils.getRequirePowerAuto(app));
        checkBoxes.put("notifications", () -> PrefUtils.getNotifications(app));
        checkBoxes.put("require_wifi_always", () -> PrefUtils.getRequireWifiAlways(app));
        checkBoxes.put("space_left", () -> PrefUtils.getShowSpaceLeft(app));
        checkBoxes.put("short_time_since", () -> PrefUtils.shortTimeSince(app));
        Preferences prefs = open();
        for (Map.Entry<String, Supplier<Boolean>> box : checkBoxes.entrySet()) {
            // The screen shows what the app reads, and a tap turns over what it reads.
            boolean before = box.getValue().get();
            // The key serves as the assertion message, so a failure names the row.
            assertEquals(box.getKey(), before, ((CheckBoxPreference) prefs.findPreference(box.getKey())).isChecked());
            Screens.click(prefs, box.getKey());
            // Reads the setting again after the tap, so it checks the stored value and not just
            // the check box.
            assertEquals(box.getKey(), !before, box.getValue().get());
        }

        Screens.click(prefs, "fwd_skip_amount");
        // Item 0 of the forward skip list stores 5000 ms; item 5 of the rewind list stores 60000
        // ms.
        pick(0);
        assertEquals(5000, PrefUtils.getFwdSkipAmount(app));
        Screens.click(prefs, "rwd_skip_amount");
        pick(5);
        assertEquals(60000, PrefUtils.getRwdSkipAmount(app));
        Screens.click(prefs, "auto_refresh");
        // Item 3 of the refresh list maps to the nightly interval.
        pick(3);
        assertEquals(Automatics.interval.nightly, PrefUtils.getRefreshInterval(app));

        Screens.click(prefs, "sound");
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Robolectric does not run the ringtone picker, so its result is fed to the activity with
        // the URI a user would have picked.
        shadowOf(prefs).receiveResult(shadowOf(prefs).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, PrefUtils.getSound(app));

        Screens.click(prefs, "sleep");
        // The sleep row pushes the sleep time more than 14 minutes past now.
        assertTrue(Playback.sleep > System.currentTimeMillis() + 14 * 60000);
    }

    @Test
    public void creditsAndGetProRowsOpenTheirPages() {
        Preferences prefs = open();
        Screens.click(prefs, "download_pro");
        Intent store = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store row opens a VIEW intent on the app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.melrolin", store.getDataString());
        Screens.click(prefs, "credits");
        Intent page = shadowOf(prefs).getNextStartedActivity();
        // The credits row names the page through the "filename" extra, and ActivityHtml is built
        // from that same intent.
        assertEquals("credits.html", page.getStringExtra("filename"));
        ActivityHtml html = Robolectric.buildActivity(ActivityHtml.class, page).setup().get();
        String text = ((TextView) html.findViewById(R.id.textView6)).getText().toString();
        assertTrue(text, text.startsWith("Credits") && text.contains("EventBus"));
    }

    @Test
    public void settingsMenuItemOpensPreferencesWhoseChangesReachMelrolinAndItsDownloadsTab() throws Exception {
        Host.bindPlaybackService();
        Melrolin main = Robolectric.buildActivity(Melrolin.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // Tab 2 is the downloads tab; idling lets the pager create its fragment.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        FragmentDownloads downloads = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The loop keeps the last FragmentDownloads it finds, which is the one the pager just
            // created.
            if (f instanceof FragmentDownloads) downloads = (FragmentDownloads) f;
        }

        shadowOf(main).clickMenuItem(R.id.menuitem_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The menu tap may start other activities as well, so intents are skipped until the one
        // for Preferences.
        while (intent != null && !intent.getComponent().getClassName().equals(Preferences.class.getName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        Preferences prefs = Robolectric.buildActivity(Preferences.class, intent).setup().get();

        Screens.click(prefs, "classic_mode");
        // One tap makes classic mode true, so the default here is false.
        assertTrue(PrefUtils.getClassicMode(app));
        // Classic mode adds a fourth page, titled playlist, to the pager of the Melrolin already
        // running, without a restart.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.tab_PLAYLIST), pager.getAdapter().getPageTitle(3));
        // The tab's own field also follows the change.
        assertTrue(classicMode(downloads));

        Screens.click(prefs, "refresh_on_power");
        // This row writes no preference; it enables the power-connected receiver component in the
        // package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, Automatics.PowerConnectReceiver.class)));
    }
}
