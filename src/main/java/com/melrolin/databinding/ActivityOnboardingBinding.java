/*
 * Wraps the activity_onboarding layout: a FrameLayout root holding a continue control, a back
 * control and a paging view. The inflate overloads build the tree and pass it to bind, which looks
 * up the three children in order. A missing child makes bind throw a NullPointerException naming
 * the first missing id. The holder is created only when all three exist.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.CustomViewPager;

public final class ActivityOnboardingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as a LinearLayout, so this continue target is a container rather than a Button widget.
   */
  @NonNull
  public final LinearLayout continueButton;

  @NonNull
  public final AppCompatImageView navigateBackButton;

  @NonNull
  public final CustomViewPager viewPager;

  private ActivityOnboardingBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout continueButton, @NonNull AppCompatImageView navigateBackButton,
      @NonNull CustomViewPager viewPager) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.navigateBackButton = navigateBackButton;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters unless attachToParent is true, in which case it must
    // also be non-null.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // If both continue_button and view_pager are absent, the error names continue_button, since
      // it is searched first.
      id = R.id.continue_button;
      LinearLayout continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.navigate_back_button;
      AppCompatImageView navigateBackButton = ViewBindings.findChildViewById(rootView, id);
      if (navigateBackButton == null) {
        break missingId;
      }

      id = R.id.view_pager;
      // A view with this id but of another class fails with ClassCastException at this assignment,
      // not with the missing-view message.
      CustomViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after all three lookups
      // have passed.
      return new ActivityOnboardingBinding((FrameLayout) rootView, continueButton,
          navigateBackButton, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
