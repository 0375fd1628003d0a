/*
 * Covers the newer settings screens: the hub and its sub-screens, the downloads location screen,
 * and the theme picker. tapToOpen taps a row, checks which activity it started and that the
 * manifest declares it, then builds that activity from the same intent, so navigation is tested as
 * the system would run it. The check box rows are matched with the same PrefUtils getters that
 * PreferencesTest uses, so both screens are held to the same settings. Other tests feed document,
 * folder picker and permission results back by hand, and set StatFs figures so a storage move can
 * succeed. Each test starts with a fresh event bus and a bound playback service.
 */
package com.melrolin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melrolin.ActivityDirectoryPicker;
import com.melrolin.ActivityHtml;
import com.melrolin.App;
import com.melrolin.AppTest;
import com.melrolin.Host;
import com.melrolin.database.DB;
import com.melrolin.Automatics;
import com.melrolin.R;
import com.melrolin.premium.PremiumUpgradeActivity;
import com.melrolin.settings.view.SettingsItemViewCheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The newer settings screens: the hub, its sub-screens and the theme picker.
 */
public class SettingsScreensTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshEventBus() {
        Screens.resetEventBus();
        // The sub-screens are built directly here, so the playback service is bound before each
        // test rather than by a host activity.
        Host.bindPlaybackService();
    }

    private static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Taps the row; the next screen the tap started, started as the host would. */
    private Activity tapToOpen(Activity from, int row, Class<? extends Activity> expected) {
        from.findViewById(row).performClick();
        // Takes the next intent started from the tapped activity, so each call consumes exactly
        // one started intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Declared in the manifest, so the host can start it.
        assertNotNull(expected.getName(), app.getPackageManager().resolveActivity(intent, 0));
        // Building from the intent gives the new screen the extras the tap put on it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static int colorPrimary(Activity activity) {
        TypedValue value = new TypedValue();
        // The final true resolves references, so value.data holds the color itself rather than a
        // resource id.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int item) {
        // Position and id are both the item index, as a list adapter with stable positions would
        // report them.
        latestDialog().getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hubOpensEachSubScreenInTheAppThemeAndUpLeavesIt() {
        PrefUtils.setAppTheme(app, PrefUtils.Theme.MINT);
        SettingsActivity hub = open(SettingsActivity.class);
        // The hub follows the MINT theme set just before it; every sub-screen must show the same
        // primary color.
        assertEquals(0xFF00897B, colorPrimary(hub));
        Map<Integer, Class<? extends Activity>> rows = new LinkedHashMap<>();
        rows.put(R.id.playlists_and_tabs, PlaylistsAndTabsSettingsActivity.class);
        rows.put(R.id.customization, CustomizationSettingsActivity.class);
        rows.put(R.id.storage_and_backup, StorageAndBackupSettingsActivity.class);
        rows.put(R.id.automation, AutomationSettingsActivity.class);
        rows.put(R.id.about, AboutSettingsActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> row : rows.entrySet()) {
            Activity screen = tapToOpen(hub, row.getKey(), row.getValue());
            assertEquals(0xFF00897B, colorPrimary(screen));
            // android.R.id.home is the up button; tapping it must finish the screen.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(row.getValue().getName(), screen.isFinishing());
        }
        Activity storage = tapToOpen(hub, R.id.storage_and_backup, StorageAndBackupSettingsActivity.class);
        // The downloads location screen is reachable only from the storage screen, and credits
        // only from the about screen.
        tapToOpen(storage, R.id.download_location, DownloadsLocationSettingsActivity.class);
        Activity about = tapToOpen(hub, R.id.about, AboutSettingsActivity.class);
        Activity credits = tapToOpen(about, R.id.credits, ActivityHtml.class);
        assertTrue(((TextView) credits.findViewById(R.id.textView6)).getText().toString().startsWith("Credits"));
    }

    @Test
    public void subScreenRowsChangeTheSettingsThePreferencesScreenChanges() {
        Map<Integer, Supplier<Boolean>> playlists = new LinkedHashMap<>();
        playlists.put(R.id.playlist_streams, () -> PrefUtils.playlistStreamsEnabled(app));
        playlists.put(R.id.classic_mode, () -> PrefUtils.getClassicMode(app));
        playlists.put(R.id.show_navigation_tabs, () -> PrefUtils.showNavigationTabs(app));
        playlists.put(R.id.show_player_in_playlists, () -> PrefUtils.alwaysShowPlayerInPlaylist(app));
        playlists.put(R.id.reverse_downloads_sort, () -> PrefUtils.getDownloadsTop(app));
        playlists.put(R.id.continuous_play, () -> PrefUtils.getContinuousPlay(app));
        playlists.put(R.id.delete_when_listened, () -> PrefUtils.getDeleteWhenListened(app));
        Map<Integer, Supplier<Boolean>> customization = new LinkedHashMap<>();
        customization.put(R.id.require_wifi_always, () -> PrefUtils.getRequireWifiAlways(app));
        customization.put(R.id.show_disk_usage, () -> PrefUtils.getShowSpaceLeft(app));
        customization.put(R.id.show_short_time_since, () -> PrefUtils.shortTimeSince(app));
        customization.put(R.id.resume_after_noisy, () -> PrefUtils.getResumeAfterPlugin(app));
        customization.put(R.id.remote_act_as_forward_rewind, () -> PrefUtils.actAsFwdRew(app));
        customization.put(R.id.disable_peripherals, () -> PrefUtils.getDisablePeripherals(app));
        customization.put(R.id.misbehave_focus, () -> PrefUtils.getAudioFocusMisbehave(app));
        Map<Integer, Supplier<Boolean>> automation = new LinkedHashMap<>();
        automation.put(R.id.refresh_on_launch, () -> PrefUtils.getRefreshOnLaunch(app));
        automation.put(R.id.auto_download, () -> PrefUtils.getAutoDownload(app));
        automation.put(R.id.require_wifi_auto, () -> PrefUtils.getRequireWifiAuto(app));
        automation.put(R.id.require_battery_auto, () -> PrefUtils.getRequireBatteryAuto(app));
        automation.put(R.id.require_power_auto, () -> PrefUtils.getRequirePowerAuto(app));
        // Like the legacy screen, refresh on power is read from the enabled state of the receiver
        // component, not from a preference.
        automation.put(R.id.refresh_on_power, () -> app.getPackageManager().getComponentEnabledSetting(new ComponentName(
                app, Automatics.PowerConnectReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        Map<Class<? extends Activity>, Map<Integer, Supplier<Boolean>>> screens = new LinkedHashMap<>();
        screens.put(PlaylistsAndTabsSettingsActivity.class, playlists);
        screens.put(CustomizationSettingsActivity.class, customization);
        screens.put(AutomationSettingsActivity.class, automation);
        for (Map.Entry<Class<? extends Activity>, Map<Integer, Supplier<Boolean>>> screen : screens.entrySet()) {
            Activity activity = open(screen.getKey());
            for (Map.Entry<Integer, Supplier<Boolean>> row : screen.getValue().entrySet()) {
                SettingsItemViewCheckBox box = activity.findViewById(row.getKey());
                // The resource entry name of the row id labels each assertion.
                String name = app.getResources().getResourceEntryName(row.getKey());
                boolean before = row.getValue().get();
                assertEquals(name, before, box.isChecked());
                box.performClick();
                assertEquals(name, !before, row.getValue().get());
                // The row's check box must follow the change as well, not just the stored setting.
                assertEquals(name, !before, box.isChecked());
            }
        }

        CustomizationSettingsActivity custom = open(CustomizationSettingsActivity.class);
        custom.findViewById(R.id.skip_forward_amount).performClick();
        pick(0);
        // Items 0 and 5 store 5000 and 60000 ms, the same values the legacy lists store.
        assertEquals(5000, PrefUtils.getFwdSkipAmount(app));
        custom.findViewById(R.id.skip_rewind_amount).performClick();
        pick(5);
        assertEquals(60000, PrefUtils.getRwdSkipAmount(app));

        AutomationSettingsActivity auto = open(AutomationSettingsActivity.class);
        auto.findViewById(R.id.auto_refresh).performClick();
        pick(3);
        assertEquals(Automatics.interval.nightly, PrefUtils.getRefreshInterval(app));
        // Opened again, the list marks the interval now set.
        auto.findViewById(R.id.auto_refresh).performClick();
        // Position 3 is the nightly interval picked above.
        assertEquals(3, latestDialog().getListView().getCheckedItemPosition());

        auto.findViewById(R.id.notifications).performClick();
        String[] asked = shadowOf(auto).getLastRequestedPermission().requestedPermissions;
        // Turning notifications on first requests the POST_NOTIFICATIONS permission; the setting
        // only changes once the granted result is delivered.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        shadowOf(app).grantPermissions(asked);
        auto.onRequestPermissionsResult(shadowOf(auto).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PrefUtils.getNotifications(app));
    }

    @Test
    public void storageScreenExportsTheOpmlToTheChosenDocumentAndSharesIt() throws Exception {
        ContentValues values = new ContentValues();
        values.put("ch_title", "Harbour Talk");
        values.put("ch_feedlink", "http://example.org/harbour.xml");
        app.getContentResolver().insert(DB.Channel.CONTENT_URI, values);
        StorageAndBackupSettingsActivity storage = open(StorageAndBackupSettingsActivity.class);
        storage.findViewById(R.id.backup).performClick();
        // The export starts a create-document request for a result, suggesting the backup file
        // name as the title.
        Intent create = shadowOf(storage).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("melrolin_backup.opml", create.getStringExtra(Intent.EXTRA_TITLE));

        // The document the user made in the system's picker.
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes to this URI through the shadow content resolver end up in the byte array, so the
        // OPML can be read without a real provider.
        shadowOf(app.getContentResolver()).registerOutputStream(document, written);
        shadowOf(storage).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        // The OPML is written as soon as the picker returns the document, before any dialog is
        // confirmed.
        assertTrue(written.toString("UTF-8").contains("xmlUrl=\"http://example.org/harbour.xml\""));

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(storage).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(document, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The receiving app needs the read grant, because the stream is the picked document and
        // not a file of the app.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Backing out of the picker, or a picker that returns no document, exports nothing.
        int dialogs = ShadowDialog.getShownDialogs().size();
        storage.findViewById(R.id.backup).performClick();
        shadowOf(storage).receiveResult(shadowOf(storage).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        storage.findViewById(R.id.backup).performClick();
        // RESULT_OK with no data intent is handled like a cancel.
        shadowOf(storage).receiveResult(shadowOf(storage).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void downloadsLocationScreenMovesTheDownloadsToAPickedFolderAndBackToTheStorage() throws Exception {
        // Moving files needs write permission for external storage, so it is granted before the
        // screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File storage = app.getExternalFilesDir(null);
        // The picked folder sits next to the app's external files directory, so it is on the same
        // storage.
        File picked = new File(storage.getParentFile(), "Podcasts");
        File episode = new File(App.getInstance().getDownloadDir(), "episode.mp3");
        // A three-byte episode in the current download directory gives the move something to
        // carry.
        Files.write(episode.toPath(), new byte[]{1, 2, 3});

        DownloadsLocationSettingsActivity screen = open(DownloadsLocationSettingsActivity.class);
        ViewGroup storages = screen.findViewById(R.id.dirs_container);
        assertEquals(1, storages.getChildCount());
        // The storage in use is not offered; a folder elsewhere is chosen in the picker.
        assertFalse(storages.getChildAt(0).isEnabled());
        screen.findViewById(R.id.custom_location).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ActivityDirectoryPicker.class.getName(), pick.getComponent().getClassName());
        // The folder is created before the result arrives, the way the picker would return an
        // existing folder.
        picked.mkdirs();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("dir", picked.toString()));
        assertEquals(picked.toString(), PrefUtils.getBaseDirForDownloads(app));
        // The downloads land in a MelrolinDownloads folder under the picked base.
        assertTrue(new File(picked, "MelrolinDownloads/episode.mp3").exists());
        assertTrue(screen.isFinishing());

        screen = open(DownloadsLocationSettingsActivity.class);
        assertEquals(picked.toString(), ((TextView) screen.findViewById(R.id.custom_location)
                .findViewById(R.id.description)).getText().toString());
        View storageRow = ((ViewGroup) screen.findViewById(R.id.dirs_container)).getChildAt(0);
        assertTrue(storageRow.isEnabled());
        // A storage without room for the downloads is refused.
        storageRow.performClick();
        // No StatFs figures have been registered yet, so the storage reports no room and the base
        // directory stays unchanged.
        assertEquals(app.getString(R.string.error_insufficient_space), ShadowToast.getTextOfLatestToast());
        assertEquals(picked.toString(), PrefUtils.getBaseDirForDownloads(app));
        // Registers 1000 blocks total, free and available for the storage path, which is enough
        // for the move to go ahead.
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
        storageRow.performClick();
        assertEquals(storage.toString(), PrefUtils.getBaseDirForDownloads(app));
        // The episode is back at its first path under the storage.
        assertTrue(episode.exists());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void themePickerSendsAUserWhoIsNotPremiumToTheUpgradeScreen() {
        SettingsActivity hub = open(SettingsActivity.class);
        hub.findViewById(R.id.app_theme).performClick();
        AlertDialog picker = latestDialog();
        picker.findViewById(R.id.theme_mint).performClick();
        // The theme picker starts the upgrade screen through the application context, so it is
        // read from the app and not from the hub.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PremiumUpgradeActivity.class.getName(), next.getComponent().getClassName());
        // The theme setting stays at the base style, so the mint choice is not applied for a user
        // who is not premium.
        assertEquals(R.style.Theme_Melrolin_Base, PrefUtils.getAppTheme(app, false));
        picker.findViewById(R.id.button_close).performClick();
        // The close button dismisses the picker.
        assertFalse(picker.isShowing());
    }
}
