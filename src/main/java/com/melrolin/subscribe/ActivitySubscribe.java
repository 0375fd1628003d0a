/*
 * Hosts three tabs in a ViewPager under a SlidingTabLayout: search, RSS-feed subscription and OPML
 * import. The banner container is shown only when AdsEngine allows ads. One adapter position
 * drives both the fragment and its tab title, and getCount must match the cases in both switches.
 */
package com.melrolin.subscribe;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.android.common.view.SlidingTabLayout;
import com.melrolin.R;
import com.melrolin.ads.AdsEngine;
import com.melrolin.subscribe.search.SearchFragment;

public class ActivitySubscribe extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar must come first, or getSupportActionBar has no toolbar-backed action
        // bar to return.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SubscribePagerAdapter subscribePagerAdapter = new SubscribePagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = findViewById(R.id.viewpager);
        // A limit equal to the page count (3) keeps all three pages alive, so switching tabs does
        // not recreate them.
        viewPager.setOffscreenPageLimit(subscribePagerAdapter.getCount());
        viewPager.setAdapter(subscribePagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });

        // TabLayout
        SlidingTabLayout slidingTabLayout = findViewById(R.id.slidingtablayout);
        slidingTabLayout.setDistributeEvenly(true);
        // The tabs are built from the adapter, so they are bound only after setAdapter; titles
        // come from getPageTitle.
        slidingTabLayout.setViewPager(viewPager);

        findViewById(R.id.banner_container).setVisibility(AdsEngine.canShowAds(this) ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onNavigateUp() {
        NavUtils.navigateUpFromSameTask(this);
        return super.onNavigateUp();
    }

    /**
     * An inner, non-static class, so ActivitySubscribe.this can create fragments and read strings.
     */
    public class SubscribePagerAdapter extends FragmentPagerAdapter {

        public SubscribePagerAdapter(FragmentManager fm) {
            // Only the visible page's fragment is resumed, so FragmentOPML.onResume and its ad
            // load run only when the OPML tab is showing.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 map to search, RSS and OPML; any other position returns null.
            switch (position) {
                case 0:
                    return Fragment.instantiate(ActivitySubscribe.this, SearchFragment.class.getName());
                case 1:
                    return Fragment.instantiate(ActivitySubscribe.this, FragmentSubscribe.class.getName());
                case 2:
                    return Fragment.instantiate(ActivitySubscribe.this, FragmentOPML.class.getName());
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return ActivitySubscribe.this.getString(R.string.tab_SEARCH);
                case 1:
                    return ActivitySubscribe.this.getString(R.string.tab_RSS);
                case 2:
                    return ActivitySubscribe.this.getString(R.string.tab_OPLM);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases in getItem and getPageTitle.
            return 3;
        }
    }
}
