/*
 * Tests the email discount offer: after the premium upgrade screen has been closed twice, the
 * settings screen shows an email field. Submitting an empty address or one without an @ shows the
 * error view and opens nothing, while a valid address is saved as user_email in the "ivory"
 * preferences, removes the field, and opens the upgrade screen.
 */
package com.melrolin.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolin.AppTest;
import com.melrolin.R;
import com.melrolin.premium.PremiumUpgradeActivity;
import com.melrolin.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * After the upgrade screen is closed a second time, the next app screen offers the discount for
 * an email address.
 */
public class EmailCollectionTest extends AppTest {
    @Test
    public void discountOfferTakesOnlyAValidAddressThenOpensTheUpgrade() {
        Application app = RuntimeEnvironment.getApplication();
        // Two separate upgrade screens are closed, because the offer appears only after the second
        // close.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(PremiumUpgradeActivity.class).setup().get()
                    .findViewById(R.id.button_close).performClick();
        }
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText address = screen.findViewById(R.id.email_input);
        View submit = screen.findViewById(R.id.submit_button);

        address.setText("");
        submit.performClick();
        address.setText("me at mail");
        submit.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.email_error).getVisibility());
        // Neither invalid submission started an activity, so the queue of started activities is
        // empty.
        assertNull(shadowOf(app).getNextStartedActivity());

        address.setText("me@mail.example");
        // Once the text is a valid address, the submit button's text turns white before it is
        // clicked.
        assertEquals(Color.WHITE, ((TextView) submit).getCurrentTextColor());
        submit.performClick();
        // After an accepted address, the input is gone from the screen's view tree, so the lookup
        // returns null.
        assertNull(screen.findViewById(R.id.email_input));
        assertEquals("me@mail.example", app.getSharedPreferences("ivory", Context.MODE_PRIVATE).getString("user_email", null));
        assertEquals(PremiumUpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
