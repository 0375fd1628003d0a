/*
 * Wraps the activity_premium_upgrade layout, whose one named view is the FrameLayout root itself,
 * so bind does no searching. Both inflate overloads end in bind, which rejects null and casts the
 * root.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melrolin.R;

public final class ActivityPremiumUpgradeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentContainer;

  private ActivityPremiumUpgradeBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout contentContainer) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPremiumUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPremiumUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null. Otherwise it only shapes the layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_premium_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPremiumUpgradeBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at runtime, so a null root is caught here and reported by its
    // parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // contentContainer and the root are one object. A root that is not a FrameLayout throws
    // ClassCastException.
    FrameLayout contentContainer = (FrameLayout) rootView;

    return new ActivityPremiumUpgradeBinding((FrameLayout) rootView, contentContainer);
  }
}
