package com.melrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MelrolinStartTest {

    @Test
    public void startsWithItsTabs() {
        Host.bindPlaybackService();
        ActivityController<Melrolin> controller = Robolectric.buildActivity(Melrolin.class).setup();
        Melrolin activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertNotNull(pager.getAdapter());
        assertEquals(activity.getString(R.string.tab_PODCASTS), pager.getAdapter().getPageTitle(0));
    }
}
