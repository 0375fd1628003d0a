/*
 * Inflates R.layout.settings_item_view_checkbox into a required parent and binds that parent. The
 * binding exposes a tinted checkbox, the title and description text views, and the LinearLayout
 * that contains the two texts. bind resolves the four children by ID in field order and throws at
 * the first one that is absent. The caller's parent ends up as the root returned by getRoot.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.CheckBoxTintAccentColor;

public final class SettingsItemViewCheckboxBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final CheckBoxTintAccentColor checkbox;

  @NonNull
  public final AppCompatTextView description;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final LinearLayout titleDescriptionContainer;

  private SettingsItemViewCheckboxBinding(@NonNull View rootView,
      @NonNull CheckBoxTintAccentColor checkbox, @NonNull AppCompatTextView description,
      @NonNull AppCompatTextView title, @NonNull LinearLayout titleDescriptionContainer) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.description = description;
    this.title = title;
    this.titleDescriptionContainer = titleDescriptionContainer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemViewCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with a message naming it, before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This overload attaches the new views to parent, so bind searches parent and the binding's
    // root is parent.
    inflater.inflate(R.layout.settings_item_view_checkbox, parent);
    return bind(parent);
  }

  @NonNull
  public static SettingsItemViewCheckboxBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Lookups run in the order checkbox, description, title, container. If only
    // title_description_container is absent, id holds R.id.title_description_container and its
    // resource name ends the message.
    missingId: {
      id = R.id.checkbox;
      CheckBoxTintAccentColor checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.description;
      AppCompatTextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_description_container;
      LinearLayout titleDescriptionContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleDescriptionContainer == null) {
        break missingId;
      }

      // rootView needs no cast because the root field is typed as plain View.
      return new SettingsItemViewCheckboxBinding(rootView, checkbox, description, title,
          titleDescriptionContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
