/*
 * Binds a merge layout: its views are inflated straight into a caller's parent, so the parent is
 * the root. inflate requires a parent, adds the layout's children to it, and then binds against
 * that parent. bind finds description, image, sponsored_content_label, subscribe_button and title.
 * It throws naming the first one absent.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

/**
 * Binds the listitem_search_series merge layout: cover, title, description, sponsored label and subscribe button.
 */
public final class ListitemSearchSeriesBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView sponsoredContentLabel;

  @NonNull
  public final TextView subscribeButton;

  @NonNull
  public final TextView title;

  private ListitemSearchSeriesBinding(@NonNull View rootView, @NonNull TextView description, @NonNull ImageView image, @NonNull TextView sponsoredContentLabel, @NonNull TextView subscribeButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.image = image;
    this.sponsoredContentLabel = sponsoredContentLabel;
    this.subscribeButton = subscribeButton;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemSearchSeriesBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // A merge layout has no root of its own, so inflation is impossible without a parent. A null
    // parent is rejected here with an explicit exception.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the merged children to parent directly. There is no
    // separate root, so the parent is what gets bound.
    inflater.inflate(R.layout.listitem_search_series, parent);
    // Binding the parent means getRoot later returns the caller's container, not a view created by
    // this inflate.
    return bind(parent);
  }

  @NonNull
  public static ListitemSearchSeriesBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the missing view. If
    // sponsored_content_label is absent, the later subscribe_button and title lookups are skipped.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.sponsored_content_label;
      TextView sponsoredContentLabel = ViewBindings.findChildViewById(rootView, id);
      if (sponsoredContentLabel == null) {
        break missingId;
      }

      id = R.id.subscribe_button;
      TextView subscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // No cast is made: the root is kept as a plain View, since it is whatever container the
      // children were merged into.
      return new ListitemSearchSeriesBinding(rootView, description, image, sponsoredContentLabel, subscribeButton, title);
    }
    // getResourceName converts the failing id to its name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
