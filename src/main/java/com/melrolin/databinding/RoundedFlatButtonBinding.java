/*
 * Inflates R.layout.rounded_flat_button directly into a parent the caller must supply, then binds
 * against that parent. The binding exposes the title text view found inside the parent.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class RoundedFlatButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView title;

  private RoundedFlatButtonBinding(@NonNull View rootView, @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static RoundedFlatButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is required because the layout is inflated into it and the parent itself becomes the
    // binding root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This two-argument inflate attaches the new views to parent. bind therefore searches parent,
    // and getRoot later returns parent, not a newly created view.
    inflater.inflate(R.layout.rounded_flat_button, parent);
    return bind(parent);
  }

  @NonNull
  public static RoundedFlatButtonBinding bind(@NonNull View rootView) {
    // Looks up the required child; if it is missing, it is reported by its ID.
    int id;
    missingId: {
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // rootView is stored as given, without a cast, so any View type can serve as the root.
      return new RoundedFlatButtonBinding(rootView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
