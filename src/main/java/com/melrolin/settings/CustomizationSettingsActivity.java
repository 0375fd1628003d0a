/*
 * Shows customization toggles and two skip-amount choosers, and stores each change in PrefUtils as
 * soon as it is made. onCreate inflates the binding, then observeUi attaches the click handlers;
 * loadSettings, an override from SettingsBaseActivity, copies stored values into the toggles. Each
 * toggle handler flips its own view first and then saves the view's new checked state, so the view
 * and the stored preference stay in step. The skip amounts have no view state:
 * showSkipAmountDialog reads the stored amount each time it opens and writes the picked value
 * straight back.
 */
package com.melrolin.settings;

import android.os.Bundle;

import com.melrolin.R;
import com.melrolin.databinding.ActivitySettingsCustomizationBinding;
import com.melrolin.utils.Events;

import dialogs.DialogFactory;

import de.greenrobot.event.EventBus;

public class CustomizationSettingsActivity extends SettingsBaseActivity {
    private ActivitySettingsCustomizationBinding binding;

    private void disablePeripheralsClicked() {
        // Toggling before reading isChecked() makes the saved value the state the user just chose,
        // not the previous one.
        binding.disablePeripherals.toggle();
        PrefUtils.setDisablePeripherals(this, binding.disablePeripherals.isChecked());
    }

    private void misbehaveFocusClicked() {
        binding.misbehaveFocus.toggle();
        PrefUtils.setAudioFocusMisbehave(this, binding.misbehaveFocus.isChecked());
    }

    private void observeUi() {
        binding.requireWifiAlways.setOnClickListener(v -> wifiOnlyModeClicked());
        binding.showDiskUsage.setOnClickListener(v -> showDiskUsageClicked());
        binding.showShortTimeSince.setOnClickListener(v -> showShortTimeSinceClicked());
        binding.resumeAfterNoisy.setOnClickListener(v -> resumeAfterNoisyClicked());
        binding.remoteActAsForwardRewind.setOnClickListener(v -> remoteActAsForwardRewindClicked());
        binding.skipForwardAmount.setOnClickListener(v -> skipForwardAmountClicked());
        binding.skipRewindAmount.setOnClickListener(v -> skipRewindAmountClicked());
        binding.disablePeripherals.setOnClickListener(v -> disablePeripheralsClicked());
        binding.misbehaveFocus.setOnClickListener(v -> misbehaveFocusClicked());
    }

    private void remoteActAsForwardRewindClicked() {
        binding.remoteActAsForwardRewind.toggle();
        PrefUtils.setActAsFwdRew(this, binding.remoteActAsForwardRewind.isChecked());
    }

    private void resumeAfterNoisyClicked() {
        binding.resumeAfterNoisy.toggle();
        PrefUtils.setResumeAfterPlugin(this, binding.resumeAfterNoisy.isChecked());
    }

    private void showDiskUsageClicked() {
        binding.showDiskUsage.toggle();
        PrefUtils.setShowSpaceLeft(this, binding.showDiskUsage.isChecked());
    }

    private void showShortTimeSinceClicked() {
        binding.showShortTimeSince.toggle();
        PrefUtils.setShortTimeSince(this, binding.showShortTimeSince.isChecked());

        // Other screens learn of the format change through this event, and the new value is
        // already stored when it is posted.
        EventBus.getDefault().post(new Events.TimeFormatSettingChanged());
    }

    private void showSkipAmountDialog(final boolean forward) {
        // desc holds the labels and vals the stored values, and both are read by the same
        // position, so the two arrays must match in order and length.
        String[] desc = getResources().getStringArray(R.array.skip_amount);
        final String[] vals = getResources().getStringArray(R.array.skip_amount_values);

        // Finds the position of the stored amount in vals. For example, with vals {"10","30","60"}
        // and a stored 30, the loop stops at 1. If no entry matches, selected_item ends equal to
        // vals.length. Every entry must parse as an int, or parseInt throws.
        int selected_item = 0;
        int amt_orig = forward ? PrefUtils.getFwdSkipAmount(this) : PrefUtils.getRwdSkipAmount(this);
        for (String val : vals) {
            if (amt_orig == Integer.parseInt(val)) {
                break;
            }
            ++selected_item;
        }

        DialogFactory.DialogBuilder dialog = new DialogFactory.DialogBuilder(this)
                .title(forward ?
                        R.string.settings_customization_skip_forward_value_title :
                        R.string.settings_customization_skip_rewind_value_title)
                .items(desc)
                .itemsCallbackSingleChoice(selected_item, (dialogInterface, view, i, charSequence) -> {
                    // i is the chosen position in desc, and the same position in vals gives the
                    // value to store, as a string.
                    if (forward) {
                        PrefUtils.setFwdSkipAmount(getApplicationContext(), vals[i]);
                    } else {
                        PrefUtils.setRwdSkipAmount(getApplicationContext(), vals[i]);
                    }
                    return true;
                });

        dialog.show();
    }

    private void skipForwardAmountClicked() {
        showSkipAmountDialog(true);
    }

    private void skipRewindAmountClicked() {
        showSkipAmountDialog(false);
    }

    private void wifiOnlyModeClicked() {
        binding.requireWifiAlways.toggle();
        PrefUtils.setRequireWifiAlways(this, binding.requireWifiAlways.isChecked());
    }

    @Override
    protected void loadSettings() {
        // Only the switches are loaded here; the skip amounts are read when their dialog opens.
        binding.requireWifiAlways.setChecked(PrefUtils.getRequireWifiAlways(this));
        binding.showDiskUsage.setChecked(PrefUtils.getShowSpaceLeft(this));
        binding.showShortTimeSince.setChecked(PrefUtils.shortTimeSince(this));
        binding.resumeAfterNoisy.setChecked(PrefUtils.getResumeAfterPlugin(this));
        binding.remoteActAsForwardRewind.setChecked(PrefUtils.actAsFwdRew(this));
        binding.disablePeripherals.setChecked(PrefUtils.getDisablePeripherals(this));
        binding.misbehaveFocus.setChecked(PrefUtils.getAudioFocusMisbehave(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // binding is set before observeUi because every click handler dereferences it.
        binding = ActivitySettingsCustomizationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        observeUi();
    }
}
