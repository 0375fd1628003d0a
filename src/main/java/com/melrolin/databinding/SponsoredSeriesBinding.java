/*
 * Wraps R.layout.sponsored_series, whose root is a SponsoredSeriesItem with no children to
 * resolve. Binding is therefore only a null check and a cast of the root.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melrolin.R;
import com.melrolin.customviews.SponsoredSeriesItem;

public final class SponsoredSeriesBinding implements ViewBinding {
  @NonNull
  private final SponsoredSeriesItem rootView;

  private SponsoredSeriesBinding(@NonNull SponsoredSeriesItem rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public SponsoredSeriesItem getRoot() {
    return rootView;
  }

  @NonNull
  public static SponsoredSeriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SponsoredSeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent provides layout parameters only. addView below does the attaching and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sponsored_series, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SponsoredSeriesBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a SponsoredSeriesItem.
    return new SponsoredSeriesBinding((SponsoredSeriesItem) rootView);
  }
}
