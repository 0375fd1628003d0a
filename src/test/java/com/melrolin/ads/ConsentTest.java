/*
 * Checks two privacy paths. Starting onboarding must complete the consent process with performance
 * consent refused and then ask for the notification permission. Clicking the privacy-center entry
 * in the about settings must open the privacy policy in a browser view.
 */
package com.melrolin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melrolin.AppTest;
import com.melrolin.R;
import com.melrolin.onboarding.OnboardingActivity;
import com.melrolin.settings.AboutSettingsActivity;
import com.melrolin.utils.IvoryHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Consent through the platform stand-in: the user declined; what follows consent still runs.
 */
public class ConsentTest extends AppTest {
    @Test
    public void consentEndsDeclinedAndOnboardingGoesOn() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Runs the queued main-looper work, so the consent steps posted during setup finish before
        // the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IvoryHelper.isConsentProcessCompleted());
        assertFalse(IvoryHelper.INSTANCE.getHasPerformanceConsent());
        // Only the first requested permission is compared, so a request that lists several with
        // notifications first would also pass.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(onboarding).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void privacyCenterOpensThePrivacyPolicy() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AboutSettingsActivity.class).setup().get().findViewById(R.id.privacy_center).performClick();
        // The click only records the start. The shadow application returns it as the next started
        // intent, which is checked for action and address.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(app.getString(R.string.privacy_policy_url)), browser.getData());
    }
}
