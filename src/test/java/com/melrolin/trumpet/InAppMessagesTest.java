/*
 * Builds the home and settings activities and checks that each carousel container is visible. On
 * the home screen it also checks that the recycler is empty. It then clicks the settings carousel
 * icon and reads the resulting activity start from the shadow application. A second test recreates
 * the newsfeed activity and counts its fragments.
 */
package com.melrolin.trumpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolin.AppTest;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.settings.SettingsActivity;
import com.torverel.trumpet.ui.newsfeed.TrumpetNewsfeedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * In-app messages: the carousels on the home and settings screens and the newsfeed behind their
 * icon; no promo server here, so no message.
 */
public class InAppMessagesTest extends AppTest {
    @Test
    public void carouselsShowOnHomeAndSettingsAndOpenTheNewsfeed() {
        Application app = RuntimeEnvironment.getApplication();
        Host.bindPlaybackService();
        Melrolin main = Robolectric.buildActivity(Melrolin.class).setup().get();
        View home = main.findViewById(R.id.trumpet_carousel_container);
        assertEquals(View.VISIBLE, home.getVisibility());
        // Zero items: the container is visible even though there is nothing to show.
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.trumpet_carousel_recycler)).getAdapter().getItemCount());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.trumpet_carousel_container).getVisibility());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        settings.findViewById(R.id.trumpet_carousel_icon).performClick();
        Intent newsfeed = shadowOf(app).getNextStartedActivity();
        assertEquals(TrumpetNewsfeedActivity.class.getName(), newsfeed.getComponent().getClassName());
        // The newsfeed is built from the recorded intent and must not finish itself during setup.
        assertFalse(Robolectric.buildActivity(TrumpetNewsfeedActivity.class, newsfeed).setup().get().isFinishing());
    }

    @Test
    public void recreatedNewsfeedHoldsOneNewsfeed() {
        // After recreate, a restored fragment and a newly added one would both be listed, so the
        // size must stay 1.
        TrumpetNewsfeedActivity newsfeed = Robolectric.buildActivity(TrumpetNewsfeedActivity.class).setup().recreate().get();
        assertEquals(1, newsfeed.getSupportFragmentManager().getFragments().size());
    }
}
