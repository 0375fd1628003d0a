/*
 * Binds the main settings layout to typed fields. inflate builds the tree from
 * R.layout.activity_settings and passes the root to bind. bind resolves fifteen required views by
 * ID in a fixed order. If all are found, they go into one immutable binding whose root is a
 * RelativeLayout. If one is missing, bind throws a NullPointerException naming the first ID it
 * could not find, so a layout change that drops or renames an ID fails as soon as binding runs.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.trumpet.ui.carousel.TrumpetCarouselView;
import com.melrolin.R;
import com.melrolin.settings.view.SettingsItemViewExpando;

/**
 * Holds eleven SettingsItemViewExpando entries plus a TextView, a ScrollView, a
 * TrumpetCarouselView and the FrameLayout that contains it, all taken from one root.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewExpando about;

  @NonNull
  public final SettingsItemViewExpando appTheme;

  @NonNull
  public final SettingsItemViewExpando automation;

  @NonNull
  public final SettingsItemViewExpando customization;

  @NonNull
  public final TextView getPremium;

  @NonNull
  public final SettingsItemViewExpando importFromFree;

  @NonNull
  public final SettingsItemViewExpando localeLang;

  @NonNull
  public final SettingsItemViewExpando manageSubscription;

  @NonNull
  public final SettingsItemViewExpando playlistsAndTabs;

  /**
   * Stored and checked like the other fields, so the binding also requires this ScrollView to
   * exist somewhere below the root.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SettingsItemViewExpando sleep;

  @NonNull
  public final SettingsItemViewExpando storageAndBackup;

  @NonNull
  public final SettingsItemViewExpando transcripts;

  /**
   * Required just like its container below; a layout with the container but without the carousel
   * still fails to bind.
   */
  @NonNull
  public final TrumpetCarouselView trumpetCarousel;

  @NonNull
  public final FrameLayout trumpetCarouselContainer;

  /**
   * Parameters follow the same order as the lookups in bind; since several share a type, swapping
   * two arguments would compile but store views in the wrong fields.
   */
  private ActivitySettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewExpando about, @NonNull SettingsItemViewExpando appTheme,
      @NonNull SettingsItemViewExpando automation,
      @NonNull SettingsItemViewExpando customization, @NonNull TextView getPremium,
      @NonNull SettingsItemViewExpando importFromFree,
      @NonNull SettingsItemViewExpando localeLang,
      @NonNull SettingsItemViewExpando manageSubscription,
      @NonNull SettingsItemViewExpando playlistsAndTabs, @NonNull ScrollView scrollView,
      @NonNull SettingsItemViewExpando sleep,
      @NonNull SettingsItemViewExpando storageAndBackup,
      @NonNull SettingsItemViewExpando transcripts,
      @NonNull TrumpetCarouselView trumpetCarousel,
      @NonNull FrameLayout trumpetCarouselContainer) {
    this.rootView = rootView;
    this.about = about;
    this.appTheme = appTheme;
    this.automation = automation;
    this.customization = customization;
    this.getPremium = getPremium;
    this.importFromFree = importFromFree;
    this.localeLang = localeLang;
    this.manageSubscription = manageSubscription;
    this.playlistsAndTabs = playlistsAndTabs;
    this.scrollView = scrollView;
    this.sleep = sleep;
    this.storageAndBackup = storageAndBackup;
    this.transcripts = transcripts;
    this.trumpetCarousel = trumpetCarousel;
    this.trumpetCarouselContainer = trumpetCarouselContainer;
  }

  /**
   * Covariant override: callers get the RelativeLayout directly, and it is the same object bind
   * received.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root comes back unattached
    // with no parent-based layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so its layout parameters apply; attachment is done by hand below and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so on a missing view the exception comes after the root was already
    // attached.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    missingId: {
      // Lookups search below rootView, and each stops the scan on null, so at most one missing ID
      // is ever reported even if several are absent.
      id = R.id.about;
      SettingsItemViewExpando about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.app_theme;
      SettingsItemViewExpando appTheme = ViewBindings.findChildViewById(rootView, id);
      if (appTheme == null) {
        break missingId;
      }

      id = R.id.automation;
      SettingsItemViewExpando automation = ViewBindings.findChildViewById(rootView, id);
      if (automation == null) {
        break missingId;
      }

      id = R.id.customization;
      SettingsItemViewExpando customization = ViewBindings.findChildViewById(rootView, id);
      if (customization == null) {
        break missingId;
      }

      id = R.id.get_premium;
      // The one TextView in this list; its declared type decides the view class expected under
      // get_premium.
      TextView getPremium = ViewBindings.findChildViewById(rootView, id);
      if (getPremium == null) {
        break missingId;
      }

      id = R.id.import_from_free;
      SettingsItemViewExpando importFromFree = ViewBindings.findChildViewById(rootView, id);
      if (importFromFree == null) {
        break missingId;
      }

      id = R.id.locale_lang;
      SettingsItemViewExpando localeLang = ViewBindings.findChildViewById(rootView, id);
      if (localeLang == null) {
        break missingId;
      }

      id = R.id.manage_subscription;
      SettingsItemViewExpando manageSubscription = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscription == null) {
        break missingId;
      }

      id = R.id.playlists_and_tabs;
      SettingsItemViewExpando playlistsAndTabs = ViewBindings.findChildViewById(rootView, id);
      if (playlistsAndTabs == null) {
        break missingId;
      }

      // Worked case: if scroll_view is missing, the nine lookups above all succeed, id becomes
      // R.id.scroll_view, the null check breaks out, and those nine views are dropped.
      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.sleep;
      SettingsItemViewExpando sleep = ViewBindings.findChildViewById(rootView, id);
      if (sleep == null) {
        break missingId;
      }

      id = R.id.storage_and_backup;
      SettingsItemViewExpando storageAndBackup = ViewBindings.findChildViewById(rootView, id);
      if (storageAndBackup == null) {
        break missingId;
      }

      id = R.id.transcripts;
      SettingsItemViewExpando transcripts = ViewBindings.findChildViewById(rootView, id);
      if (transcripts == null) {
        break missingId;
      }

      id = R.id.trumpet_carousel;
      // Checked before its container, so if both are missing the message names trumpet_carousel.
      TrumpetCarouselView trumpetCarousel = ViewBindings.findChildViewById(rootView, id);
      if (trumpetCarousel == null) {
        break missingId;
      }

      id = R.id.trumpet_carousel_container;
      FrameLayout trumpetCarouselContainer = ViewBindings.findChildViewById(rootView, id);
      if (trumpetCarouselContainer == null) {
        break missingId;
      }

      // Constructed only when all fifteen lookups returned views, which is what makes every
      // @NonNull field hold true; the root cast needs a RelativeLayout at the top of the layout.
      return new ActivitySettingsBinding((RelativeLayout) rootView, about, appTheme, automation,
          customization, getPremium, importFromFree, localeLang, manageSubscription,
          playlistsAndTabs, scrollView, sleep, storageAndBackup, transcripts, trumpetCarousel,
          trumpetCarouselContainer);
    }
    // getResourceName maps the int ID that caused the break to its resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
