/*
 * Binds R.layout.onboarding_series_item, whose ConstraintLayout root holds a rounded image, a
 * title, a follower count, a badge text, a subscribe button and a guideline. inflate builds the
 * tree and calls bind. bind resolves the children by ID, reuses the root itself for the item field
 * and then calls the private constructor. If a child is missing, binding ends with a
 * NullPointerException that names that child's resource.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ImageViewRoundedCorners;
import com.melrolin.customviews.SubscribeButton;

public final class OnboardingSeriesItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView followersCount;

  @NonNull
  public final Guideline guidelineCenter;

  @NonNull
  public final ImageViewRoundedCorners image;

  /**
   * This is the same object as the root returned by getRoot, because bind assigns it from the root
   * instead of looking it up.
   */
  @NonNull
  public final ConstraintLayout item;

  @NonNull
  public final AppCompatTextView sponsoredContentBadge;

  @NonNull
  public final SubscribeButton subscribeButton;

  @NonNull
  public final AppCompatTextView title;

  private OnboardingSeriesItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView followersCount, @NonNull Guideline guidelineCenter,
      @NonNull ImageViewRoundedCorners image, @NonNull ConstraintLayout item,
      @NonNull AppCompatTextView sponsoredContentBadge, @NonNull SubscribeButton subscribeButton,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.followersCount = followersCount;
    this.guidelineCenter = guidelineCenter;
    this.image = image;
    this.item = item;
    this.sponsoredContentBadge = sponsoredContentBadge;
    this.subscribeButton = subscribeButton;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingSeriesItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingSeriesItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only. addView below does the attaching and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.onboarding_series_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingSeriesItemBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // For example, if image is found but sponsored_content_badge is missing, id still holds
    // R.id.sponsored_content_badge at the break, so that name appears in the message.
    missingId: {
      id = R.id.followers_count;
      AppCompatTextView followersCount = ViewBindings.findChildViewById(rootView, id);
      if (followersCount == null) {
        break missingId;
      }

      id = R.id.guideline_center;
      // The Guideline is a required child like the visible views, so binding stops if it is
      // absent.
      Guideline guidelineCenter = ViewBindings.findChildViewById(rootView, id);
      if (guidelineCenter == null) {
        break missingId;
      }

      id = R.id.image;
      ImageViewRoundedCorners image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // The root is cast here, before the last three lookups. A root that is not a
      // ConstraintLayout therefore throws ClassCastException even when later children are also
      // missing.
      ConstraintLayout item = (ConstraintLayout) rootView;

      id = R.id.sponsored_content_badge;
      AppCompatTextView sponsoredContentBadge = ViewBindings.findChildViewById(rootView, id);
      if (sponsoredContentBadge == null) {
        break missingId;
      }

      id = R.id.subscribe_button;
      SubscribeButton subscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButton == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as item, so both fields point to the same
      // ConstraintLayout.
      return new OnboardingSeriesItemBinding((ConstraintLayout) rootView, followersCount,
          guidelineCenter, image, item, sponsoredContentBadge, subscribeButton, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
