/*
 * Binds the automation-settings layout to typed fields. inflate builds the tree from
 * R.layout.activity_settings_automation and hands the root to bind. bind resolves nine required
 * children by ID in a fixed order and builds the binding only when all are present; otherwise it
 * throws with the name of the first absent ID.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.settings.view.SettingsItemViewCheckBox;
import com.melrolin.settings.view.SettingsItemViewExpando;

/**
 * Keeps the root RelativeLayout with seven SettingsItemViewCheckBox and two
 * SettingsItemViewExpando children, all final and set once.
 */
public final class ActivitySettingsAutomationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewCheckBox autoDownload;

  @NonNull
  public final SettingsItemViewExpando autoRefresh;

  @NonNull
  public final SettingsItemViewExpando diagnoseSettings;

  @NonNull
  public final SettingsItemViewCheckBox notifications;

  @NonNull
  public final SettingsItemViewCheckBox refreshOnLaunch;

  @NonNull
  public final SettingsItemViewCheckBox refreshOnPower;

  @NonNull
  public final SettingsItemViewCheckBox requireBatteryAuto;

  @NonNull
  public final SettingsItemViewCheckBox requirePowerAuto;

  @NonNull
  public final SettingsItemViewCheckBox requireWifiAuto;

  /**
   * Only bind calls this, after every view is known to be non-null, so no field can hold null.
   */
  private ActivitySettingsAutomationBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewCheckBox autoDownload,
      @NonNull SettingsItemViewExpando autoRefresh,
      @NonNull SettingsItemViewExpando diagnoseSettings,
      @NonNull SettingsItemViewCheckBox notifications,
      @NonNull SettingsItemViewCheckBox refreshOnLaunch,
      @NonNull SettingsItemViewCheckBox refreshOnPower,
      @NonNull SettingsItemViewCheckBox requireBatteryAuto,
      @NonNull SettingsItemViewCheckBox requirePowerAuto,
      @NonNull SettingsItemViewCheckBox requireWifiAuto) {
    this.rootView = rootView;
    this.autoDownload = autoDownload;
    this.autoRefresh = autoRefresh;
    this.diagnoseSettings = diagnoseSettings;
    this.notifications = notifications;
    this.refreshOnLaunch = refreshOnLaunch;
    this.refreshOnPower = refreshOnPower;
    this.requireBatteryAuto = requireBatteryAuto;
    this.requirePowerAuto = requirePowerAuto;
    this.requireWifiAuto = requireWifiAuto;
  }

  /**
   * Returns the same RelativeLayout instance on every call, typed more narrowly than ViewBinding
   * requires.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsAutomationBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attach, so the returned root is
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsAutomationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; attachment happens only through addView below,
    // and only when attachToParent is true, in which case parent must not be null.
    View root = inflater.inflate(R.layout.activity_settings_automation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any attached root stays in parent even if bind throws afterwards.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsAutomationBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    missingId: {
      // Order matters only for which ID gets reported: the checks run top to bottom and stop at
      // the first miss.
      id = R.id.auto_download;
      SettingsItemViewCheckBox autoDownload = ViewBindings.findChildViewById(rootView, id);
      if (autoDownload == null) {
        break missingId;
      }

      id = R.id.auto_refresh;
      // The variable's type fixes the view type expected for auto_refresh; a view of another type
      // under this ID fails at this assignment.
      SettingsItemViewExpando autoRefresh = ViewBindings.findChildViewById(rootView, id);
      if (autoRefresh == null) {
        break missingId;
      }

      id = R.id.diagnose_settings;
      SettingsItemViewExpando diagnoseSettings = ViewBindings.findChildViewById(rootView, id);
      if (diagnoseSettings == null) {
        break missingId;
      }

      id = R.id.notifications;
      SettingsItemViewCheckBox notifications = ViewBindings.findChildViewById(rootView, id);
      if (notifications == null) {
        break missingId;
      }

      id = R.id.refresh_on_launch;
      SettingsItemViewCheckBox refreshOnLaunch = ViewBindings.findChildViewById(rootView, id);
      if (refreshOnLaunch == null) {
        break missingId;
      }

      id = R.id.refresh_on_power;
      SettingsItemViewCheckBox refreshOnPower = ViewBindings.findChildViewById(rootView, id);
      if (refreshOnPower == null) {
        break missingId;
      }

      id = R.id.require_battery_auto;
      SettingsItemViewCheckBox requireBatteryAuto = ViewBindings.findChildViewById(rootView, id);
      if (requireBatteryAuto == null) {
        break missingId;
      }

      id = R.id.require_power_auto;
      SettingsItemViewCheckBox requirePowerAuto = ViewBindings.findChildViewById(rootView, id);
      if (requirePowerAuto == null) {
        break missingId;
      }

      // Last check. If only require_wifi_auto is missing, the eight earlier lookups succeed, id is
      // set to R.id.require_wifi_auto, the break happens here, and the eight found views are
      // discarded.
      id = R.id.require_wifi_auto;
      SettingsItemViewCheckBox requireWifiAuto = ViewBindings.findChildViewById(rootView, id);
      if (requireWifiAuto == null) {
        break missingId;
      }

      // The root cast assumes the layout's top element is a RelativeLayout.
      return new ActivitySettingsAutomationBinding((RelativeLayout) rootView, autoDownload,
          autoRefresh, diagnoseSettings, notifications, refreshOnLaunch, refreshOnPower,
          requireBatteryAuto, requirePowerAuto, requireWifiAuto);
    }
    // Reached only through a break, so id always holds the ID that failed; getResourceName turns
    // it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
