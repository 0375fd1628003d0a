/*
 * Binds the about-settings layout to typed fields. The inflate methods build the view tree from
 * R.layout.activity_settings_about and pass its root to bind. bind looks up seven required
 * children by ID and either returns a binding holding them or throws, naming the first ID it could
 * not find. Once built, the instance only holds final references, so callers read views from its
 * fields instead of searching the tree again.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.settings.view.SettingsItemViewExpando;

/**
 * Holds the root RelativeLayout plus two TextView and five SettingsItemViewExpando children. Every
 * field is non-null because the constructor is called only after each lookup has succeeded.
 */
public final class ActivitySettingsAboutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewExpando contactUs;

  @NonNull
  public final TextView copyright;

  @NonNull
  public final SettingsItemViewExpando credits;

  @NonNull
  public final SettingsItemViewExpando privacyCenter;

  @NonNull
  public final SettingsItemViewExpando privacyPolicy;

  @NonNull
  public final SettingsItemViewExpando termsOfService;

  @NonNull
  public final TextView versionName;

  /**
   * Private, so bind is the only way to get an instance; it stores the views exactly as given.
   */
  private ActivitySettingsAboutBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewExpando contactUs, @NonNull TextView copyright,
      @NonNull SettingsItemViewExpando credits, @NonNull SettingsItemViewExpando privacyCenter,
      @NonNull SettingsItemViewExpando privacyPolicy,
      @NonNull SettingsItemViewExpando termsOfService, @NonNull TextView versionName) {
    this.rootView = rootView;
    this.contactUs = contactUs;
    this.copyright = copyright;
    this.credits = credits;
    this.privacyCenter = privacyCenter;
    this.privacyPolicy = privacyPolicy;
    this.termsOfService = termsOfService;
    this.versionName = versionName;
  }

  /**
   * Narrows the ViewBinding return type to RelativeLayout, so callers need no cast to reach the
   * root.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout parameters are not resolved against any container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets its layout parameters apply, while attachment is left to the step below;
    // attachToParent true requires a non-null parent or addView throws.
    View root = inflater.inflate(R.layout.activity_settings_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the attach, so a missing view throws even though the root is already
    // inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsAboutBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    missingId: {
      // Each lookup searches below rootView, in this fixed order, and the returned view takes the
      // variable's type; the first null ends the scan, so later IDs are never checked.
      id = R.id.contact_us;
      SettingsItemViewExpando contactUs = ViewBindings.findChildViewById(rootView, id);
      if (contactUs == null) {
        break missingId;
      }

      id = R.id.copyright;
      TextView copyright = ViewBindings.findChildViewById(rootView, id);
      if (copyright == null) {
        break missingId;
      }

      id = R.id.credits;
      SettingsItemViewExpando credits = ViewBindings.findChildViewById(rootView, id);
      if (credits == null) {
        break missingId;
      }

      id = R.id.privacy_center;
      SettingsItemViewExpando privacyCenter = ViewBindings.findChildViewById(rootView, id);
      if (privacyCenter == null) {
        break missingId;
      }

      id = R.id.privacy_policy;
      SettingsItemViewExpando privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.terms_of_service;
      SettingsItemViewExpando termsOfService = ViewBindings.findChildViewById(rootView, id);
      if (termsOfService == null) {
        break missingId;
      }

      id = R.id.version_name;
      TextView versionName = ViewBindings.findChildViewById(rootView, id);
      if (versionName == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout; any other root type fails here even
      // though every child was found.
      return new ActivitySettingsAboutBinding((RelativeLayout) rootView, contactUs, copyright,
          credits, privacyCenter, privacyPolicy, termsOfService, versionName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
