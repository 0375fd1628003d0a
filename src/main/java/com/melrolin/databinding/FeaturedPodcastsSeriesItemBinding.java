/*
 * Holds the views of a series card whose root is a ConstraintLayout: a rounded image, a title,
 * tags, a sponsored badge and a SubscribeButton. inflate creates the tree and delegates to bind.
 * bind looks each view up by id and fails on the first absent one. Because SubscribeButton's
 * constructor puts it in the unsubscribed state, a freshly bound card shows that state until a
 * caller changes it.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ImageViewRoundedCorners;
import com.melrolin.customviews.SubscribeButton;

/**
 * Binds the featured_podcasts_series_item layout: cover, title, tags, sponsored badge and subscribe button.
 */
public final class FeaturedPodcastsSeriesItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageViewRoundedCorners image;

  @NonNull
  public final TextView sponsoredContentBadge;

  @NonNull
  public final SubscribeButton subscribeButton;

  @NonNull
  public final TextView tags;

  @NonNull
  public final TextView title;

  private FeaturedPodcastsSeriesItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageViewRoundedCorners image, @NonNull TextView sponsoredContentBadge, @NonNull SubscribeButton subscribeButton, @NonNull TextView tags, @NonNull TextView title) {
    this.rootView = rootView;
    this.image = image;
    this.sponsoredContentBadge = sponsoredContentBadge;
    this.subscribeButton = subscribeButton;
    this.tags = tags;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeaturedPodcastsSeriesItemBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes no parent and does not attach, so the root carries no container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeaturedPodcastsSeriesItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, supplies layout params only. The view is attached below, so the
    // returned view stays the card's root.
    View root = inflater.inflate(R.layout.featured_podcasts_series_item, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeaturedPodcastsSeriesItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order image, sponsored_content_badge, subscribe_button, tags, title. Each
    // sets id before searching, so a break leaves id naming the first missing view; if tags is
    // missing, title is never looked up.
    missingId: {
      id = R.id.image;
      ImageViewRoundedCorners image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.sponsored_content_badge;
      TextView sponsoredContentBadge = ViewBindings.findChildViewById(rootView, id);
      if (sponsoredContentBadge == null) {
        break missingId;
      }

      id = R.id.subscribe_button;
      // The found view is treated as a SubscribeButton; a view of another class under this id
      // fails with ClassCastException.
      SubscribeButton subscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButton == null) {
        break missingId;
      }

      id = R.id.tags;
      TextView tags = ViewBindings.findChildViewById(rootView, id);
      if (tags == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, which throws ClassCastException if the layout's root
      // is a different type.
      return new FeaturedPodcastsSeriesItemBinding((ConstraintLayout) rootView, image, sponsoredContentBadge, subscribeButton, tags, title);
    }
    // The numeric id is turned into its resource name so the exception says which view the card
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
