/*
 * Binds the fragment_subscribe_opml layout to five typed view fields plus its RelativeLayout root.
 * inflate builds the view tree and hands it to bind. bind resolves banner_container, button7,
 * empty, list and textView1 in that order and throws on the first one it cannot find.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ButtonFlatTintAccentColor;

public final class FragmentSubscribeOpmlBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ButtonFlatTintAccentColor button7;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView textView1;

  private FragmentSubscribeOpmlBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout bannerContainer, @NonNull ButtonFlatTintAccentColor button7,
      @NonNull LinearLayout empty, @NonNull ListView list, @NonNull TextView textView1) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.button7 = button7;
    this.empty = empty;
    this.list = list;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscribeOpmlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscribeOpmlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is honoured by addView below, not by the inflater. parent is still passed so
    // that layout params match it.
    View root = inflater.inflate(R.layout.fragment_subscribe_opml, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscribeOpmlBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported after the block.
    int id;
    missingId: {
      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.button7;
      ButtonFlatTintAccentColor button7 = ViewBindings.findChildViewById(rootView, id);
      if (button7 == null) {
        break missingId;
      }

      // empty and list use the platform's android.R IDs, not the app's R, so the layout must
      // declare them with the @android:id/ prefix for these lookups to succeed.
      id = android.R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded. The cast requires the layout's root to be a
      // RelativeLayout.
      return new FragmentSubscribeOpmlBinding((RelativeLayout) rootView, bannerContainer, button7,
          empty, list, textView1);
    }
    // Turns the last assigned id into a resource name. For example, if button7 is missing, the
    // message names id/button7 instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
