/*
 * Binds the customization-settings layout to typed fields. inflate builds the tree from
 * R.layout.activity_settings_customization and passes the root to bind. bind checks nine required
 * child IDs in sequence and either returns a binding holding all of them or throws, naming the
 * first ID that was absent. The binding holds final references only and does no further lookups
 * after construction.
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
 * Root RelativeLayout plus seven SettingsItemViewCheckBox and two SettingsItemViewExpando
 * children.
 */
public final class ActivitySettingsCustomizationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewCheckBox disablePeripherals;

  @NonNull
  public final SettingsItemViewCheckBox misbehaveFocus;

  @NonNull
  public final SettingsItemViewCheckBox remoteActAsForwardRewind;

  @NonNull
  public final SettingsItemViewCheckBox requireWifiAlways;

  @NonNull
  public final SettingsItemViewCheckBox resumeAfterNoisy;

  @NonNull
  public final SettingsItemViewCheckBox showDiskUsage;

  @NonNull
  public final SettingsItemViewCheckBox showShortTimeSince;

  /**
   * One of the two entries typed as SettingsItemViewExpando; the lookup in bind expects that type
   * under skip_forward_amount.
   */
  @NonNull
  public final SettingsItemViewExpando skipForwardAmount;

  @NonNull
  public final SettingsItemViewExpando skipRewindAmount;

  /**
   * Reachable only from bind, after every argument was checked non-null; it just stores them.
   */
  private ActivitySettingsCustomizationBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewCheckBox disablePeripherals,
      @NonNull SettingsItemViewCheckBox misbehaveFocus,
      @NonNull SettingsItemViewCheckBox remoteActAsForwardRewind,
      @NonNull SettingsItemViewCheckBox requireWifiAlways,
      @NonNull SettingsItemViewCheckBox resumeAfterNoisy,
      @NonNull SettingsItemViewCheckBox showDiskUsage,
      @NonNull SettingsItemViewCheckBox showShortTimeSince,
      @NonNull SettingsItemViewExpando skipForwardAmount,
      @NonNull SettingsItemViewExpando skipRewindAmount) {
    this.rootView = rootView;
    this.disablePeripherals = disablePeripherals;
    this.misbehaveFocus = misbehaveFocus;
    this.remoteActAsForwardRewind = remoteActAsForwardRewind;
    this.requireWifiAlways = requireWifiAlways;
    this.resumeAfterNoisy = resumeAfterNoisy;
    this.showDiskUsage = showDiskUsage;
    this.showShortTimeSince = showShortTimeSince;
    this.skipForwardAmount = skipForwardAmount;
    this.skipRewindAmount = skipRewindAmount;
  }

  /**
   * Returns the stored RelativeLayout, narrowing the ViewBinding return type so no cast is needed.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsCustomizationBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root's layout parameters are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsCustomizationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not handed to the inflater; the root is attached only by the addView call
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings_customization, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after any attach, so a bind failure leaves the root already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsCustomizationBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    missingId: {
      // Each assignment to id comes before its lookup so that a break leaves id naming the view
      // that failed.
      id = R.id.disable_peripherals;
      SettingsItemViewCheckBox disablePeripherals = ViewBindings.findChildViewById(rootView, id);
      if (disablePeripherals == null) {
        break missingId;
      }

      id = R.id.misbehave_focus;
      SettingsItemViewCheckBox misbehaveFocus = ViewBindings.findChildViewById(rootView, id);
      if (misbehaveFocus == null) {
        break missingId;
      }

      id = R.id.remote_act_as_forward_rewind;
      // The returned view's type comes from this variable, so the layout must hold a
      // SettingsItemViewCheckBox under this ID.
      SettingsItemViewCheckBox remoteActAsForwardRewind = ViewBindings.findChildViewById(rootView, id);
      if (remoteActAsForwardRewind == null) {
        break missingId;
      }

      id = R.id.require_wifi_always;
      SettingsItemViewCheckBox requireWifiAlways = ViewBindings.findChildViewById(rootView, id);
      if (requireWifiAlways == null) {
        break missingId;
      }

      id = R.id.resume_after_noisy;
      SettingsItemViewCheckBox resumeAfterNoisy = ViewBindings.findChildViewById(rootView, id);
      if (resumeAfterNoisy == null) {
        break missingId;
      }

      id = R.id.show_disk_usage;
      SettingsItemViewCheckBox showDiskUsage = ViewBindings.findChildViewById(rootView, id);
      if (showDiskUsage == null) {
        break missingId;
      }

      id = R.id.show_short_time_since;
      SettingsItemViewCheckBox showShortTimeSince = ViewBindings.findChildViewById(rootView, id);
      if (showShortTimeSince == null) {
        break missingId;
      }

      id = R.id.skip_forward_amount;
      SettingsItemViewExpando skipForwardAmount = ViewBindings.findChildViewById(rootView, id);
      if (skipForwardAmount == null) {
        break missingId;
      }

      // Final check: if only skip_rewind_amount is missing, the eight lookups above succeed and id
      // is R.id.skip_rewind_amount when the break occurs, so that name appears in the message.
      id = R.id.skip_rewind_amount;
      SettingsItemViewExpando skipRewindAmount = ViewBindings.findChildViewById(rootView, id);
      if (skipRewindAmount == null) {
        break missingId;
      }

      // The cast requires the top of the layout to be a RelativeLayout; any other root type fails
      // here after all nine children were found.
      return new ActivitySettingsCustomizationBinding((RelativeLayout) rootView, disablePeripherals,
          misbehaveFocus, remoteActAsForwardRewind, requireWifiAlways, resumeAfterNoisy,
          showDiskUsage, showShortTimeSince, skipForwardAmount, skipRewindAmount);
    }
    // Reached only by a break, so id always names a missing view; getResourceName renders it
    // readably for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
