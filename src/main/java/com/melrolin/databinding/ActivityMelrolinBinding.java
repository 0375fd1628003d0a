/*
 * Wraps the activity_melrolin layout, exposing its banner, toolbar, pager with title strip and tab
 * layout, media route button, carousel and other required views as typed fields over a
 * RelativeLayout root. Both inflate overloads build the tree and delegate to bind. bind searches
 * the children in a fixed order and builds the holder only when all of them are present. The first
 * absent child stops the search and is reported by resource name in a NullPointerException. Every
 * field is final, so the returned instance keeps the same view references for its lifetime.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.example.android.common.view.SlidingTabLayout;
import com.torverel.trumpet.ui.carousel.TrumpetCarouselView;
import com.melrolin.R;
import com.melrolin.ads.BannerAdContainer;
import com.melrolin.utils.CustomFontPagerTitleStrip;

/**
 * Binding for activity_melrolin: thirteen named views under a RelativeLayout root. One of them,
 * contentFrame, is the root itself.
 */
public final class ActivityMelrolinBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BannerAdContainer bannerContainer;

  /**
   * The same object as rootView, so code may use either reference.
   */
  @NonNull
  public final RelativeLayout contentFrame;

  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout fragment1;

  @NonNull
  public final MediaRouteButton mediaRouteButton;

  @NonNull
  public final LinearLayout minicontainer;

  @NonNull
  public final TextView notificationmsg;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final CustomFontPagerTitleStrip pagertitlestrip;

  @NonNull
  public final SlidingTabLayout slidingtablayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TrumpetCarouselView trumpetCarousel;

  @NonNull
  public final FrameLayout trumpetCarouselContainer;

  /**
   * Private, so only bind can create an instance, after it has confirmed every child. The
   * constructor stores the references without further checks.
   */
  private ActivityMelrolinBinding(@NonNull RelativeLayout rootView,
      @NonNull BannerAdContainer bannerContainer, @NonNull RelativeLayout contentFrame,
      @NonNull View divider, @NonNull LinearLayout fragment1,
      @NonNull MediaRouteButton mediaRouteButton, @NonNull LinearLayout minicontainer,
      @NonNull TextView notificationmsg, @NonNull ViewPager pager,
      @NonNull CustomFontPagerTitleStrip pagertitlestrip,
      @NonNull SlidingTabLayout slidingtablayout, @NonNull Toolbar toolbar,
      @NonNull TrumpetCarouselView trumpetCarousel,
      @NonNull FrameLayout trumpetCarouselContainer) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.contentFrame = contentFrame;
    this.divider = divider;
    this.fragment1 = fragment1;
    this.mediaRouteButton = mediaRouteButton;
    this.minicontainer = minicontainer;
    this.notificationmsg = notificationmsg;
    this.pager = pager;
    this.pagertitlestrip = pagertitlestrip;
    this.slidingtablayout = slidingtablayout;
    this.toolbar = toolbar;
    this.trumpetCarousel = trumpetCarousel;
    this.trumpetCarouselContainer = trumpetCarouselContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMelrolinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMelrolinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters even when not attaching. With attachToParent true, a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.activity_melrolin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMelrolinBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // The search order decides which id is reported. If both the banner and the toolbar are
      // missing, the message names banner_container because it is checked first.
      id = R.id.banner_container;
      BannerAdContainer bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // The root is taken directly instead of searched for, because findChildViewById looks only
      // inside the root's children and never returns the root itself. A root that is not a
      // RelativeLayout throws ClassCastException here, after the banner lookup has already
      // succeeded.
      RelativeLayout contentFrame = (RelativeLayout) rootView;

      id = R.id.divider;
      // Looked up as a plain View, so a view of any type carrying this id satisfies the check.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.fragment1;
      LinearLayout fragment1 = ViewBindings.findChildViewById(rootView, id);
      if (fragment1 == null) {
        break missingId;
      }

      id = R.id.media_route_button;
      MediaRouteButton mediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteButton == null) {
        break missingId;
      }

      id = R.id.minicontainer;
      LinearLayout minicontainer = ViewBindings.findChildViewById(rootView, id);
      if (minicontainer == null) {
        break missingId;
      }

      id = R.id.notificationmsg;
      TextView notificationmsg = ViewBindings.findChildViewById(rootView, id);
      if (notificationmsg == null) {
        break missingId;
      }

      id = R.id.pager;
      // The pager, title strip and tab layout are each required separately, so finding the pager
      // does not excuse a missing strip.
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.pagertitlestrip;
      CustomFontPagerTitleStrip pagertitlestrip = ViewBindings.findChildViewById(rootView, id);
      if (pagertitlestrip == null) {
        break missingId;
      }

      id = R.id.slidingtablayout;
      SlidingTabLayout slidingtablayout = ViewBindings.findChildViewById(rootView, id);
      if (slidingtablayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // If trumpet_carousel is absent, id keeps that value and the container after it is never
      // searched.
      id = R.id.trumpet_carousel;
      TrumpetCarouselView trumpetCarousel = ViewBindings.findChildViewById(rootView, id);
      if (trumpetCarousel == null) {
        break missingId;
      }

      id = R.id.trumpet_carousel_container;
      FrameLayout trumpetCarouselContainer = ViewBindings.findChildViewById(rootView, id);
      if (trumpetCarouselContainer == null) {
        break missingId;
      }

      // rootView is cast again for the root field. contentFrame holds the same reference, so the
      // two cannot disagree.
      return new ActivityMelrolinBinding((RelativeLayout) rootView, bannerContainer, contentFrame,
          divider, fragment1, mediaRouteButton, minicontainer, notificationmsg, pager,
          pagertitlestrip, slidingtablayout, toolbar, trumpetCarousel, trumpetCarouselContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // This is thrown from inflate as well, so a layout lacking any of these views fails when the
    // binding is created rather than later on field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
