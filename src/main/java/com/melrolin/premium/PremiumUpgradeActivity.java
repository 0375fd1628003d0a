/*
 * Shows the premium upgrade screen and connects its view to billing callbacks and a presenter. On
 * creation it fetches the upgrade plan, picks a discount or standard view, attaches it to the
 * content container, then builds the presenter around that view. Billing results from the base
 * activity are forwarded to the presenter, which decides whether an existing purchase should close
 * the screen. Each call to finish records that the upgrade screen was closed.
 */
package com.melrolin.premium;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.melrolin.R;
import com.melrolin.billing.BillingActivity;
import com.melrolin.settings.PrefUtils;
import com.melrolin.subscriptionsengine.SubscriptionsEngineHelper;

import java.util.List;

import kc.UpgradePlan;

public class PremiumUpgradeActivity extends BillingActivity {

    private final static String TAG = "PremiumUpgradeActivity";
    final static String ARG_FROM_ONBOARDING = "ARG_FROM_ONBOARDING";
    final static String ARG_IS_SUBSCRIPTIONS_ENGINE_TRIGGERED = "ARG_IS_SUBSCRIPTIONS_ENGINE_TRIGGERED";

    private UpgradeViewPresenter mPresenter;

    @Override
    public void onInAppPurchaseDetailLoaded(@NonNull ProductDetails inAppPurchaseDetails) {
        mPresenter.productDetailsLoaded(inAppPurchaseDetails);
    }

    @Override
    public void onOwnedPurchasesLoaded(@NonNull List<String> ownedProducts, boolean userInitiated) {
        if (mPresenter.ownedPurchasesLoaded(ownedProducts, userInitiated)) {
            // There is already a valid purchase, thus we close this screen.
            close();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_upgrade);


        // Both intent flags default to false when the extra is absent.
        boolean isSubscriptionsEngineTriggered = getIntent().getBooleanExtra(ARG_IS_SUBSCRIPTIONS_ENGINE_TRIGGERED, false);
        final UpgradePlan plan = SubscriptionsEngineHelper.getUpgradePlan();

        UpgradeViewBase upgradeView;
        // The plan decides the layout: a plan with a discount gets the discount view, and any
        // other plan gets the standard one.
        if (plan.hasDiscount()) {
            upgradeView = new UpgradeViewDiscount(this);
        } else {
            upgradeView = new UpgradeView(this);
        }
        // The listeners set here read mPresenter only when clicked, so assigning it later in this
        // method is still in time.
        setupUpgradeView(upgradeView);

        ((FrameLayout)findViewById(R.id.content_container)).addView(upgradeView);

        // Create a presenter to manage the upgrade logic outside UI
        mPresenter = new UpgradeViewPresenter(getApplicationContext(), plan, isSubscriptionsEngineTriggered, upgradeView);
        mPresenter.onCreate();

        // Displays during onboarding do not count into PremiumUpgradeActivity display count
        if (!getIntent().getBooleanExtra(ARG_FROM_ONBOARDING, false)) {
            PrefUtils.increaseUpgradeScreenDisplayCount(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the base activity tears down.
        mPresenter.onDestroy();
        super.onDestroy();
    }

    private void setupUpgradeView(@NonNull UpgradeViewBase view) {
        view.setCloseOnClickListener(v -> close());
        // Purchase requests go straight to the billing flow of the base activity rather than
        // through the presenter.
        view.setPurchaseProductListener(this::initiateSubscriptionFlow);
        view.setTermsOfServiceOnClickListener(v -> mPresenter.showTermsOfService());
        view.setPrivacyPolicyOnClickListener(v -> mPresenter.showPrivacyPolicy());
    }

    private void close() {
        finish();
    }

    /**
     * Upgrade view handles validation of valid purchases manually.
     */
    @Override
    public boolean autoValidateOwnedProducts() {
        return false;
    }

    @Override
    public void finish() {
        // Runs whenever finish is called, including through close(), so the closed flag is set
        // before the activity finishes.
        PrefUtils.setFlagUpgradeScreenClosed(this, true);
        super.finish();
    }
}
