/*
 * Gives typed access to a discounted upgrade screen: a close button, full and discounted price
 * texts with their containers, two billing-cycle texts, a save badge, an upgrade button, a
 * headline text, a footer container, and privacy policy and terms texts. inflate adds
 * R.layout.upgrade_view_discount into the given parent and binds against that parent, so the
 * container becomes getRoot. bind walks thirteen ids in a fixed sequence, keeping each view it
 * finds. On the first miss it throws a NullPointerException naming that id, so it never returns a
 * partly filled binding.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class UpgradeViewDiscountBinding implements ViewBinding {
  /**
   * Set to the view passed to bind. Through inflate that is the parent container, hence the plain
   * View type.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView buttonClose;

  @NonNull
  public final TextView discountOfferBillingCycleText;

  @NonNull
  public final LinearLayout footerContainer;

  /**
   * The full and discounted prices are each paired with their own container view, so a text and
   * the layout around it are reached separately.
   */
  @NonNull
  public final TextView premiumFullPrice;

  @NonNull
  public final RelativeLayout premiumFullPriceContainer;

  @NonNull
  public final TextView premiumPrice;

  @NonNull
  public final LinearLayout premiumPriceContainer;

  @NonNull
  public final TextView premiumPriceFirstBillingCycle;

  @NonNull
  public final TextView privacyPolicy;

  @NonNull
  public final TextView saveBadgeText;

  @NonNull
  public final TextView termsOfService;

  /**
   * The upgrade action is a FrameLayout, not a Button, so callers work with it as a generic
   * container view.
   */
  @NonNull
  public final FrameLayout upgradeButton;

  @NonNull
  public final TextView upgradeUnlockFullExperienceText;

  private UpgradeViewDiscountBinding(@NonNull View rootView, @NonNull ImageView buttonClose,
      @NonNull TextView discountOfferBillingCycleText, @NonNull LinearLayout footerContainer,
      @NonNull TextView premiumFullPrice,
      @NonNull RelativeLayout premiumFullPriceContainer, @NonNull TextView premiumPrice,
      @NonNull LinearLayout premiumPriceContainer,
      @NonNull TextView premiumPriceFirstBillingCycle, @NonNull TextView privacyPolicy,
      @NonNull TextView saveBadgeText, @NonNull TextView termsOfService,
      @NonNull FrameLayout upgradeButton, @NonNull TextView upgradeUnlockFullExperienceText) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.discountOfferBillingCycleText = discountOfferBillingCycleText;
    this.footerContainer = footerContainer;
    this.premiumFullPrice = premiumFullPrice;
    this.premiumFullPriceContainer = premiumFullPriceContainer;
    this.premiumPrice = premiumPrice;
    this.premiumPriceContainer = premiumPriceContainer;
    this.premiumPriceFirstBillingCycle = premiumPriceFirstBillingCycle;
    this.privacyPolicy = privacyPolicy;
    this.saveBadgeText = saveBadgeText;
    this.termsOfService = termsOfService;
    this.upgradeButton = upgradeButton;
    this.upgradeUnlockFullExperienceText = upgradeUnlockFullExperienceText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static UpgradeViewDiscountBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected before inflation with the message "parent". No overload exists
    // without a container to inflate into.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a non-null root attaches the layout's views to parent. The returned view is
    // the parent itself and is not kept.
    inflater.inflate(R.layout.upgrade_view_discount, parent);
    // Binds against parent, so the lookups below search the views just added to it.
    return bind(parent);
  }

  @NonNull
  public static UpgradeViewDiscountBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be named in the exception.
    int id;
    // Thirteen checks run in a fixed order, and the id reported is the first missing one in this
    // sequence. For example, if premium_price and save_badge_text are both absent, the message
    // names premium_price.
    missingId: {
      id = R.id.button_close;
      ImageView buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.discount_offer_billing_cycle_text;
      TextView discountOfferBillingCycleText = ViewBindings.findChildViewById(rootView, id);
      if (discountOfferBillingCycleText == null) {
        break missingId;
      }

      id = R.id.footer_container;
      LinearLayout footerContainer = ViewBindings.findChildViewById(rootView, id);
      if (footerContainer == null) {
        break missingId;
      }

      id = R.id.premium_full_price;
      TextView premiumFullPrice = ViewBindings.findChildViewById(rootView, id);
      if (premiumFullPrice == null) {
        break missingId;
      }

      // This container lookup is separate from the premium_full_price lookup, so finding the text
      // does not guarantee that its container exists.
      id = R.id.premium_full_price_container;
      RelativeLayout premiumFullPriceContainer = ViewBindings.findChildViewById(rootView, id);
      if (premiumFullPriceContainer == null) {
        break missingId;
      }

      id = R.id.premium_price;
      TextView premiumPrice = ViewBindings.findChildViewById(rootView, id);
      if (premiumPrice == null) {
        break missingId;
      }

      id = R.id.premium_price_container;
      LinearLayout premiumPriceContainer = ViewBindings.findChildViewById(rootView, id);
      if (premiumPriceContainer == null) {
        break missingId;
      }

      id = R.id.premium_price_first_billing_cycle;
      TextView premiumPriceFirstBillingCycle = ViewBindings.findChildViewById(rootView, id);
      if (premiumPriceFirstBillingCycle == null) {
        break missingId;
      }

      id = R.id.privacy_policy;
      TextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.save_badge_text;
      TextView saveBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (saveBadgeText == null) {
        break missingId;
      }

      id = R.id.terms_of_service;
      TextView termsOfService = ViewBindings.findChildViewById(rootView, id);
      if (termsOfService == null) {
        break missingId;
      }

      id = R.id.upgrade_button;
      FrameLayout upgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (upgradeButton == null) {
        break missingId;
      }

      id = R.id.upgrade_unlock_full_experience_text;
      TextView upgradeUnlockFullExperienceText = ViewBindings.findChildViewById(rootView, id);
      if (upgradeUnlockFullExperienceText == null) {
        break missingId;
      }

      // Only reached when every lookup succeeded, so no field of the returned binding is null.
      return new UpgradeViewDiscountBinding(rootView, buttonClose, discountOfferBillingCycleText,
          footerContainer, premiumFullPrice, premiumFullPriceContainer, premiumPrice,
          premiumPriceContainer, premiumPriceFirstBillingCycle, privacyPolicy, saveBadgeText,
          termsOfService, upgradeButton, upgradeUnlockFullExperienceText);
    }
    // id still holds the value from the step that broke out, and getResourceName turns it into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
