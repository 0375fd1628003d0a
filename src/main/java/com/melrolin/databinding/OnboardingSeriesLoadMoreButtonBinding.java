/*
 * Wraps R.layout.onboarding_series_load_more_button, whose root is itself an AppCompatTextView
 * with no children to look up, so the binding holds only that view.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.melrolin.R;

public final class OnboardingSeriesLoadMoreButtonBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  private OnboardingSeriesLoadMoreButtonBinding(@NonNull AppCompatTextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingSeriesLoadMoreButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingSeriesLoadMoreButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is attached by addView below, so parent must be non-null when attachToParent is
    // true; otherwise parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.onboarding_series_load_more_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingSeriesLoadMoreButtonBinding bind(@NonNull View rootView) {
    // A null root fails here with a message naming rootView, before the cast is attempted.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not an AppCompatTextView.
    return new OnboardingSeriesLoadMoreButtonBinding((AppCompatTextView) rootView);
  }
}
