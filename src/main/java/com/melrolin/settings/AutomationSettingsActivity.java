/*
 * Settings screen for automatic refresh, automatic downloads and their conditions, plus
 * notifications. Every switch handler except notifications toggles its view first and then stores
 * the new checked state. Most store it through PrefUtils, while refresh on power enables or
 * disables the PowerConnectReceiver component instead. Notifications may go through a permission
 * request, and loadSettings reads the same sources back into the views. The refresh interval is
 * shown from one string array and stored from a parallel one, linked by index, so both arrays must
 * keep the same length and order.
 */
package com.melrolin.settings;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.melrolin.Automatics;
import com.melrolin.R;
import com.melrolin.databinding.ActivitySettingsAutomationBinding;
import com.melrolin.utils.Misc;
import com.melrolin.utils.PermissionUtil;
import com.squareup.phrase.Phrase;

import dialogs.DialogFactory;

import java.io.IOException;

public class AutomationSettingsActivity extends SettingsBaseActivity {

    private ActivitySettingsAutomationBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingsAutomationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        observeUi();
    }

    private void observeUi() {
        binding.refreshOnLaunch.setOnClickListener(v -> refreshOnLaunchClicked());
        binding.refreshOnPower.setOnClickListener(v -> refreshOnPowerClicked());
        binding.autoRefresh.setOnClickListener(v -> autoRefreshClicked());
        binding.autoDownload.setOnClickListener(v -> autoDownloadClicked());
        binding.notifications.setOnClickListener(v -> notificationsClicked());
        binding.requireWifiAuto.setOnClickListener(v -> autoDownloadsRequireWifiClicked());
        binding.requireBatteryAuto.setOnClickListener(v -> autoDownloadsRequireBatteryClicked());
        binding.requirePowerAuto.setOnClickListener(v -> autoDownloadsRequirePowerClicked());
        binding.diagnoseSettings.setOnClickListener(v -> diagnoseSettingsClicked());
    }

    private void diagnoseSettingsClicked() {
        String message;
        try {
            // Returns normally when automatic networking is allowed; otherwise the IOException
            // message becomes the reason shown in the dialog.
            Misc.isNetworkingAllowedOrThrow(getApplicationContext(), true);
            message = getString(R.string.preferences_diagnose_automatic_actions_allowed);
        } catch (IOException e) {
            // Phrase fills the {reason_message} placeholder, so the string resource must contain
            // that key.
            message = Phrase.from(getString(R.string.preferences_diagnose_automatic_actions_not_allowed))
                    .put("reason_message", e.getMessage())
                    .format()
                    .toString();
        }
        new DialogFactory.DialogBuilder(this)
                .content(message)
                .positiveText(R.string.dialog_action_ok)
                .show();
    }

    private void notificationsClicked() {
        // Unlike the other handlers, the switch is not toggled first, so isChecked still holds the
        // old state and its negation is the requested one.
        boolean shouldEnable = !binding.notifications.isChecked();
        if (shouldEnable) {
            // Enabling only starts a permission check; the switch and preference are not changed
            // here.
            PermissionUtil.checkNotificationsPermission(this, true);
        } else {
            // Turning notifications off needs no permission, so the switch and the stored value
            // change at once.
            binding.notifications.setChecked(shouldEnable);
            PrefUtils.setNotifications(this, shouldEnable);
        }
    }

    private void autoRefreshClicked() {
        final String[] settingsHumanValues = getResources().getStringArray(R.array.refresh_interval);
        final String[] settingsMachineValues = getResources().getStringArray(R.array.refresh_interval_values);

        Automatics.interval currentVal = PrefUtils.getRefreshInterval(this);

        // Enum values without a case here map to never.
        String searchFor = "never";
        switch (currentVal) {
            case onehour:
                searchFor = "1hr";
                break;
            case twohour:
                searchFor = "2hr";
                break;
            case eighthour:
                searchFor = "8hr";
                break;
            case nightly:
                searchFor = "nightly";
                break;
        }

        // Counts entries until the first case-insensitive match; with machine values never, 1hr,
        // 2hr and a current value of twohour, the loop skips two entries and gives 2.
        int indexOfCurrentSelection = 0;
        for (int i = 0, size = settingsMachineValues.length; i < size; i++) {
            if (!searchFor.equalsIgnoreCase(settingsMachineValues[i])) {
                indexOfCurrentSelection++;
            } else {
                break;
            }
        }

        new DialogFactory.DialogBuilder(this)
                .title(R.string.settings_automation_refresh_periodically_title)
                .items(settingsHumanValues)
                .itemsCallbackSingleChoice(indexOfCurrentSelection, (dialog1, view, which, text) -> {
                    // which indexes both arrays: the machine value is stored and the human label
                    // at the same position becomes the row description.
                    PrefUtils.setRefreshInterval(getApplicationContext(), settingsMachineValues[which]);
                    binding.autoRefresh.setDescription(settingsHumanValues[which]);
                    return true;
                }).show();

    }

    private void autoDownloadsRequireWifiClicked() {
        // The switch is toggled before it is read so the stored value is the new state; the same
        // order holds in each switch handler below.
        binding.requireWifiAuto.toggle();
        PrefUtils.setRequireWifiAuto(this, binding.requireWifiAuto.isChecked());
    }

    private void autoDownloadsRequireBatteryClicked() {
        binding.requireBatteryAuto.toggle();
        PrefUtils.setRequireBatteryAuto(this, binding.requireBatteryAuto.isChecked());
    }

    private void autoDownloadsRequirePowerClicked() {
        binding.requirePowerAuto.toggle();
        PrefUtils.setRequirePowerAuto(this, binding.requirePowerAuto.isChecked());
    }

    private void autoDownloadClicked() {
        binding.autoDownload.toggle();
        PrefUtils.setAutoDownload(this, binding.autoDownload.isChecked());
    }

    private void refreshOnLaunchClicked() {
        binding.refreshOnLaunch.toggle();
        PrefUtils.setRefreshOnLaunch(this, binding.refreshOnLaunch.isChecked());
    }

    private void refreshOnPowerClicked() {
        binding.refreshOnPower.toggle();
        // The receiver is enabled or disabled as a component rather than through a preference;
        // DONT_KILL_APP keeps the app process running while the setting changes.
        getPackageManager().setComponentEnabledSetting(new ComponentName(getApplicationContext(), Automatics.PowerConnectReceiver.class),
                binding.refreshOnPower.isChecked() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void loadSettings() {
        binding.refreshOnLaunch.setChecked(PrefUtils.getRefreshOnLaunch(this));

        // Only an explicit enabled state counts, so a component still in its default state shows
        // as off.
        binding.refreshOnPower.setChecked(getPackageManager().getComponentEnabledSetting(new ComponentName(getApplicationContext(),
                Automatics.PowerConnectReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        String currentRefreshPeriod = PrefUtils.getRefreshIntervalAsString(this);

        final String[] settingsHumanValues = getResources().getStringArray(R.array.refresh_interval);
        final String[] settingsMachineValues = getResources().getStringArray(R.array.refresh_interval_values);

        // i tracks the position in the machine array so the human label at the same index can be
        // picked; if no machine value matches, the description is set to null.
        int i = 0;
        String currentlySelected = null;
        for (String machineValue : settingsMachineValues) {
            if (machineValue.equalsIgnoreCase(currentRefreshPeriod)) {
                currentlySelected = settingsHumanValues[i];
                break;
            }
            i++;
        }

        binding.autoRefresh.setDescription(currentlySelected);
        binding.autoDownload.setChecked(PrefUtils.getAutoDownload(this));
        // Shown on only when the preference is set and the permission is currently granted.
        binding.notifications.setChecked(PrefUtils.getNotifications(this) && PermissionUtil.hasNotificationsPermission(this));
        binding.requireWifiAuto.setChecked(PrefUtils.getRequireWifiAuto(this));
        binding.requireBatteryAuto.setChecked(PrefUtils.getRequireBatteryAuto(this));
        binding.requirePowerAuto.setChecked(PrefUtils.getRequirePowerAuto(this));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to PermissionUtil, the same helper notificationsClicked uses to
        // check the permission.
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
