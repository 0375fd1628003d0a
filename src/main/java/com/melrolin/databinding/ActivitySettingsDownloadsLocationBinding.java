/*
 * Holds the views of a settings layout whose root is a RelativeLayout: one expandable settings row
 * and a LinearLayout that holds further rows. inflate builds the view tree and hands it to bind.
 * bind looks up each required child by id and throws if one is absent, so every field of a
 * constructed binding is set.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.settings.view.SettingsItemViewExpando;

/**
 * Binds the activity_settings_downloads_location layout: the custom location row and the container of the storage rows.
 */
public final class ActivitySettingsDownloadsLocationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewExpando customLocation;

  @NonNull
  public final LinearLayout dirsContainer;

  private ActivitySettingsDownloadsLocationBinding(@NonNull RelativeLayout rootView, @NonNull SettingsItemViewExpando customLocation, @NonNull LinearLayout dirsContainer) {
    this.rootView = rootView;
    this.customLocation = customLocation;
    this.dirsContainer = dirsContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsDownloadsLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsDownloadsLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent but false lets the parent supply layout params while the layout's own
    // root is returned. The root is added to the parent only afterwards, on request.
    View root = inflater.inflate(R.layout.activity_settings_downloads_location, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsDownloadsLocationBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching. If dirs_container is absent, id still holds
    // R.id.dirs_container when the block is left, so the message names that view.
    missingId: {
      id = R.id.custom_location;
      SettingsItemViewExpando customLocation = ViewBindings.findChildViewById(rootView, id);
      if (customLocation == null) {
        break missingId;
      }

      id = R.id.dirs_container;
      LinearLayout dirsContainer = ViewBindings.findChildViewById(rootView, id);
      if (dirsContainer == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout; any other root type throws
      // ClassCastException.
      return new ActivitySettingsDownloadsLocationBinding((RelativeLayout) rootView, customLocation, dirsContainer);
    }
    // getResourceName turns the numeric id into its package:type/name form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
