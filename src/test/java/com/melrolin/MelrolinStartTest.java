/*
 * Checks the launcher activity's first screen. Each test binds the playback service, builds
 * Melrolin through its full lifecycle, then inspects the pager's tabs, the player fragment and the
 * banner area.
 */
package com.melrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.ads.AdsEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: App, then the launcher activity Melrolin.
 */

public class MelrolinStartTest extends AppTest {

    private Melrolin start() {
        // The service binding is registered before the activity is created, so a bind made during
        // setup finds it.
        Host.bindPlaybackService();
        return Robolectric.buildActivity(Melrolin.class).setup().get();
    }

    private static String titles(PagerAdapter adapter) {
        StringBuilder s = new StringBuilder();
        // Each title is followed by '|', so three tabs read "A|B|C|" with a trailing bar.
        for (int i = 0; i < adapter.getCount(); i++) s.append(adapter.getPageTitle(i)).append('|');
        return s.toString();
    }

    @Test
    public void freshInstallOpensWithTabsPlayerAndBannerArea() {
        Melrolin activity = start();
        assertFalse(activity.isFinishing());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(activity.getString(R.string.tab_PODCASTS) + "|" + activity.getString(R.string.tab_EPISODES) + "|"
                + activity.getString(R.string.tab_DOWNLOADS) + "|", titles(pager.getAdapter()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment1) instanceof FragmentPlayerSmall);
        // The banner's expected visibility follows AdsEngine.canShowAds, so the test holds whether
        // or not ads can be shown.
        assertEquals(AdsEngine.canShowAds() ? View.VISIBLE : View.GONE,
                activity.findViewById(R.id.banner_container).getVisibility());
    }

    @Test
    public void streamsPlaylistSettingAddsItsTab() {
        // commit, not apply, writes the preference before start() builds the activity that reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("playlist_streams", true).commit();
        ViewPager pager = start().findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tab_STREAMS), pager.getAdapter().getPageTitle(3));
    }
}
