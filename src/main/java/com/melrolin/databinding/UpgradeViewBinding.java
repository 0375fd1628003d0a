/*
 * Gives typed access to the views of an upgrade screen: a close button, title texts, two plan
 * containers with their titles, and privacy policy and terms texts. inflate puts
 * R.layout.upgrade_view into the supplied parent and then binds against parent, so getRoot returns
 * that container. bind resolves all eight ids in a fixed order and throws on the first one it
 * cannot find, naming it by resource name.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class UpgradeViewBinding implements ViewBinding {
  /**
   * After inflate this is the caller's parent; after a direct bind call it is whatever view was
   * passed in.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView buttonClose;

  @NonNull
  public final TextView premiumPlanTitle;

  @NonNull
  public final TextView privacyPolicy;

  @NonNull
  public final TextView termsOfService;

  /**
   * The primary plan container and its title are separate views, each looked up by its own id.
   */
  @NonNull
  public final FrameLayout upgradePrimaryPlan;

  @NonNull
  public final TextView upgradePrimaryPlanTitle;

  @NonNull
  public final FrameLayout upgradeSecondaryPlan;

  @NonNull
  public final TextView upgradeSecondaryPlanTitle;

  private UpgradeViewBinding(@NonNull View rootView, @NonNull ImageView buttonClose,
      @NonNull TextView premiumPlanTitle, @NonNull TextView privacyPolicy,
      @NonNull TextView termsOfService, @NonNull FrameLayout upgradePrimaryPlan,
      @NonNull TextView upgradePrimaryPlanTitle, @NonNull FrameLayout upgradeSecondaryPlan,
      @NonNull TextView upgradeSecondaryPlanTitle) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.premiumPlanTitle = premiumPlanTitle;
    this.privacyPolicy = privacyPolicy;
    this.termsOfService = termsOfService;
    this.upgradePrimaryPlan = upgradePrimaryPlan;
    this.upgradePrimaryPlanTitle = upgradePrimaryPlanTitle;
    this.upgradeSecondaryPlan = upgradeSecondaryPlan;
    this.upgradeSecondaryPlanTitle = upgradeSecondaryPlanTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static UpgradeViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent up front with the message "parent". There is no parentless overload,
    // since the content is added into the container.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This is the attaching form of inflate: the layout's views are added under parent, and its
    // return value is not needed.
    inflater.inflate(R.layout.upgrade_view, parent);
    return bind(parent);
  }

  @NonNull
  public static UpgradeViewBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be named in the exception.
    int id;
    // Checks run top to bottom, so a layout that lacks both upgrade_primary_plan and
    // upgrade_secondary_plan produces a message naming only upgrade_primary_plan.
    missingId: {
      id = R.id.button_close;
      ImageView buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.premium_plan_title;
      TextView premiumPlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (premiumPlanTitle == null) {
        break missingId;
      }

      id = R.id.privacy_policy;
      TextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.terms_of_service;
      TextView termsOfService = ViewBindings.findChildViewById(rootView, id);
      if (termsOfService == null) {
        break missingId;
      }

      id = R.id.upgrade_primary_plan;
      FrameLayout upgradePrimaryPlan = ViewBindings.findChildViewById(rootView, id);
      if (upgradePrimaryPlan == null) {
        break missingId;
      }

      id = R.id.upgrade_primary_plan_title;
      TextView upgradePrimaryPlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (upgradePrimaryPlanTitle == null) {
        break missingId;
      }

      id = R.id.upgrade_secondary_plan;
      FrameLayout upgradeSecondaryPlan = ViewBindings.findChildViewById(rootView, id);
      if (upgradeSecondaryPlan == null) {
        break missingId;
      }

      id = R.id.upgrade_secondary_plan_title;
      TextView upgradeSecondaryPlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (upgradeSecondaryPlanTitle == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null, which keeps the @NonNull fields
      // true.
      return new UpgradeViewBinding(rootView, buttonClose, premiumPlanTitle, privacyPolicy,
          termsOfService, upgradePrimaryPlan, upgradePrimaryPlanTitle, upgradeSecondaryPlan,
          upgradeSecondaryPlanTitle);
    }
    // Turns the numeric id left over from the failed step into its resource name, so the message
    // shows a readable id rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
