/*
 * Inflates R.layout.settings_item_view_expando into a required parent and binds that parent. The
 * binding exposes the title and description text views, the expandoIcon image, and the
 * LinearLayout holding the two texts. bind resolves the four children by ID in field order and
 * throws at the first one that is absent. The caller's parent becomes the binding root returned by
 * getRoot.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class SettingsItemViewExpandoBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView description;

  @NonNull
  public final AppCompatImageView expandoIcon;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final LinearLayout titleDescriptionContainer;

  private SettingsItemViewExpandoBinding(@NonNull View rootView,
      @NonNull AppCompatTextView description, @NonNull AppCompatImageView expandoIcon,
      @NonNull AppCompatTextView title, @NonNull LinearLayout titleDescriptionContainer) {
    this.rootView = rootView;
    this.description = description;
    this.expandoIcon = expandoIcon;
    this.title = title;
    this.titleDescriptionContainer = titleDescriptionContainer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemViewExpandoBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with a message naming it, before any inflation or lookup.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout's views to parent, so bind runs on parent and
    // finds the children beneath it.
    inflater.inflate(R.layout.settings_item_view_expando, parent);
    return bind(parent);
  }

  @NonNull
  public static SettingsItemViewExpandoBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Lookups run in the order description, expando_icon, title, container. For example, if
    // description and expando_icon are present but title is missing, id holds R.id.title when the
    // break runs, so the message names it.
    missingId: {
      id = R.id.description;
      AppCompatTextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.expando_icon;
      AppCompatImageView expandoIcon = ViewBindings.findChildViewById(rootView, id);
      if (expandoIcon == null) {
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

      // rootView is stored as given, with no cast, so the parent may be any View subtype.
      return new SettingsItemViewExpandoBinding(rootView, description, expandoIcon, title,
          titleDescriptionContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
