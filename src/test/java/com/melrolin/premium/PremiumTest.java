/*
 * Walks the settings, upgrade, onboarding and main screens against the billing code, checking what
 * a free user sees and what changes once PaidStore reports an owned subscription. Started
 * activities are read from the application's shadow, so the helpers drain that queue or take its
 * next intent instead of asking a single activity.
 */
package com.melrolin.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolin.AppTest;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.ads.AdsEngine;
import com.melrolin.onboarding.OnboardingActivity;
import com.melrolin.settings.PrefUtils;
import com.melrolin.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Upgrade screen and premium status against the billing stand-in; the banner area.
 */
public class PremiumTest extends AppTest {
    /**
     * The application whose shadow records the activity starts the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh settings screen on every call, clicks the view with the given id and returns
     * the next recorded start, or null if the click started nothing.
     */
    private Intent clickInSettings(int id) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Picks the mint theme in the settings' theme picker; returns the activity started. */
    private Intent pickMintTheme() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The theme item opens a dialog, not an activity, hence null; the queue was drained first
        // so that no earlier start can show up here.
        assertNull(clickInSettings(R.id.app_theme));
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_mint).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void upgradeScreenNamesTheAppAndBuyingLeavesTheUserFree() {
        Intent upgrade = clickInSettings(R.id.get_premium);
        assertEquals(PremiumUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        // No price yet: the plan buttons name their plans.
        PremiumUpgradeActivity screen = Robolectric.buildActivity(PremiumUpgradeActivity.class, upgrade).setup().get();
        assertEquals(app.getString(R.string.lay_upgrade_plan_yearly), ((TextView) screen.findViewById(R.id.upgrade_primary_plan_title)).getText().toString());
        assertEquals(app.getString(R.string.lay_upgrade_plan_monthly), ((TextView) screen.findViewById(R.id.upgrade_secondary_plan_title)).getText().toString());
        // Once a yearly price is stored, a newly built screen shows the plan title and puts the
        // price into the primary plan's text.
        PrefUtils.setPremiumSubscriptionYearlyPriceText(app, "9.99 EUR");
        screen = Robolectric.buildActivity(PremiumUpgradeActivity.class, upgrade).setup().get();
        assertEquals(app.getString(R.string.premium_plan_title_melrolin_play),
                ((TextView) screen.findViewById(R.id.premium_plan_title)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.upgrade_primary_plan_title)).getText().toString().contains("9.99 EUR"));

        // Buying through the billing code here leaves the screen open, the user not premium and no
        // activity started.
        screen.findViewById(R.id.upgrade_primary_plan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertFalse(MembershipUtils.isPremiumMember(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void freeUserGetsTheBannerAreaWithItsRemoveAdsButton() {
        Host.bindPlaybackService();
        Melrolin main = Robolectric.buildActivity(Melrolin.class).setup().get();
        View banner = main.findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner area shows for a free user but holds no ad view yet.
        assertEquals(0, ((ViewGroup) banner.findViewById(R.id.ad_container)).getChildCount());
        banner.findViewById(R.id.remove_ads).performClick();
        assertEquals(PremiumUpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = PaidStore.class, instrumentedPackages = "billing")
    public void ownedSubscriptionMakesThePremiumUser() {
        // Only the onboarding screen is built; after the main looper runs what was posted, the
        // user counts as premium and ads are off.
        Robolectric.buildActivity(OnboardingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefUtils.isPremiumUser(app));
        assertFalse(AdsEngine.canShowAds(app));

        Host.bindPlaybackService();
        Melrolin main = Robolectric.buildActivity(Melrolin.class).setup().get();
        // For a premium user the whole banner area is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.banner_container).getVisibility());

        // Picking the mint theme as a premium user starts Melrolin again and stores the mint
        // style.
        assertEquals(Melrolin.class.getName(), pickMintTheme().getComponent().getClassName());
        assertEquals(R.style.Theme_Melrolin_Mint, PrefUtils.getAppTheme(app, false));
    }
}
