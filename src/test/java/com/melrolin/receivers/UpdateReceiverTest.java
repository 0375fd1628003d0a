/*
 * Sends the app its own ACTION_MY_PACKAGE_REPLACED broadcast and checks that the onboarding flag
 * goes from unset to set.
 */
package com.melrolin.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melrolin.AppTest;
import com.melrolin.settings.PrefUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * An update of the installed app counts as past onboarding.
 */
public class UpdateReceiverTest extends AppTest {
    @Test
    public void packageReplacedMarksOnboardingPassed() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(PrefUtils.isPassedOnboarding(app));
        // setPackage limits the broadcast to the app, so the app's own receiver handles it.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // Broadcasts are delivered on the main looper, so the receiver runs only when the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefUtils.isPassedOnboarding(app));
    }
}
