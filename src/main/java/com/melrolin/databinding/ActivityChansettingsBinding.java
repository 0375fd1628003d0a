/*
 * Wraps the activity_chansettings layout, whose only named view is its LinearLayout root, so the
 * binding needs no child lookups. Both inflate overloads end in bind, which checks for null and
 * casts the root.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melrolin.R;

public final class ActivityChansettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout linearLayout1;

  private ActivityChansettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearLayout1) {
    this.rootView = rootView;
    this.linearLayout1 = linearLayout1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChansettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChansettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only for layout parameters. When attachToParent is true, a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.activity_chansettings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChansettingsBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // linearLayout1 and the root are the same object. A root that is not a LinearLayout throws
    // ClassCastException here, before construction.
    LinearLayout linearLayout1 = (LinearLayout) rootView;

    return new ActivityChansettingsBinding((LinearLayout) rootView, linearLayout1);
  }
}
