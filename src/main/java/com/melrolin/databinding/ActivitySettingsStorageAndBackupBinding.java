/*
 * Holds three expandable settings rows of a layout whose root is a RelativeLayout. inflate creates
 * the tree and delegates to bind. bind checks backup, then clear_image_cache, then
 * download_location. It throws on the first one absent, so a returned binding has all three.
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
import com.melrolin.settings.view.SettingsItemViewExpando;

/**
 * Binds the activity_settings_storage_and_backup layout: the backup, download location and clear image cache rows.
 */
public final class ActivitySettingsStorageAndBackupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewExpando backup;

  @NonNull
  public final SettingsItemViewExpando clearImageCache;

  @NonNull
  public final SettingsItemViewExpando downloadLocation;

  private ActivitySettingsStorageAndBackupBinding(@NonNull RelativeLayout rootView, @NonNull SettingsItemViewExpando backup, @NonNull SettingsItemViewExpando clearImageCache, @NonNull SettingsItemViewExpando downloadLocation) {
    this.rootView = rootView;
    this.backup = backup;
    this.clearImageCache = clearImageCache;
    this.downloadLocation = downloadLocation;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * The single-argument form inflates with no parent and leaves the view unattached.
   */
  @NonNull
  public static ActivitySettingsStorageAndBackupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsStorageAndBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root itself, which bind needs. The parent
    // only contributes layout params.
    View root = inflater.inflate(R.layout.activity_settings_storage_and_backup, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsStorageAndBackupBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id of the lookup in progress, so when a break leaves the block it
    // identifies which row was missing.
    missingId: {
      id = R.id.backup;
      SettingsItemViewExpando backup = ViewBindings.findChildViewById(rootView, id);
      if (backup == null) {
        break missingId;
      }

      id = R.id.clear_image_cache;
      SettingsItemViewExpando clearImageCache = ViewBindings.findChildViewById(rootView, id);
      if (clearImageCache == null) {
        break missingId;
      }

      id = R.id.download_location;
      SettingsItemViewExpando downloadLocation = ViewBindings.findChildViewById(rootView, id);
      if (downloadLocation == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so a layout with another root type fails with
      // ClassCastException.
      return new ActivitySettingsStorageAndBackupBinding((RelativeLayout) rootView, backup, clearImageCache, downloadLocation);
    }
    // getResourceName gives the id's package:type/name form for a readable exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
