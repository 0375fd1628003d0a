/*
 * Wraps the activity_chanbrowser layout so callers get its pager and tab strip as typed fields
 * instead of repeated view lookups. Either inflate overload creates the view tree and passes it to
 * bind. bind can also take a tree inflated elsewhere. It finds both required children and builds
 * the immutable holder. A tree missing either view fails at once with a NullPointerException
 * naming the first absent id.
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
import androidx.viewpager.widget.CustomPagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.R;

public final class ActivityChanbrowserBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final CustomPagerTabStrip pagertabstrip;

  private ActivityChanbrowserBinding(@NonNull RelativeLayout rootView, @NonNull ViewPager pager,
      @NonNull CustomPagerTabStrip pagertabstrip) {
    this.rootView = rootView;
    this.pager = pager;
    this.pagertabstrip = pagertabstrip;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChanbrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent while inflating with attach set to false lets the inflater build layout
   * parameters for that parent, and the view is then added by hand. When attachToParent is true,
   * parent must not be null.
   */
  @NonNull
  public static ActivityChanbrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chanbrowser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChanbrowserBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.pagertabstrip;
      CustomPagerTabStrip pagertabstrip = ViewBindings.findChildViewById(rootView, id);
      if (pagertabstrip == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed, so a root that is not a RelativeLayout
      // throws ClassCastException here.
      return new ActivityChanbrowserBinding((RelativeLayout) rootView, pager, pagertabstrip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
