/*
 * Small working replacement for the "SlidingTabLayout" sample view that the app uses as a tab
 * strip (no registry serves it). Written from the app's calls: one tab per ViewPager page title,
 * a tap selects the page, and the selected tab is underlined in the colorizer's colour.
 */
package com.example.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private TabColorizer mColorizer;
    private boolean mDistributeEvenly;
    private final int mTextColor;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // tab titles in the theme's text colour for dark backgrounds, as the strip sits on the bar colour
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimaryInverse, value, true);
        mTextColor = value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        mColorizer = colorizer;
        mTabStrip.invalidate();
    }

    /** Receives the ViewPager's page events after the strip has followed them. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mTabStrip.removeAllViews();
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new PageListener());
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = dp(12);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            // Unlike the sample view's default tab, which also sets 12sp bold text and a
            // selectable background, this tab sets only its text, gravity, caps, colour and
            // padding.
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setTextColor(mTextColor);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            LinearLayout.LayoutParams lp = mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTabStrip.addView(tab, lp);
        }
        mTabStrip.setSelected(viewPager.getCurrentItem());
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mListener != null) {
                mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            mTabStrip.setSelected(position);
            View tab = mTabStrip.getChildAt(position);
            if (tab != null) {
                smoothScrollTo(tab.getLeft(), 0);
            }
            if (mListener != null) {
                mListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }
    }

    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private int mSelected;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void setSelected(int position) {
            mSelected = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(mSelected);
            if (tab == null) {
                return;
            }
            mPaint.setColor(mColorizer != null ? mColorizer.getIndicatorColor(mSelected) : Color.DKGRAY);
            canvas.drawRect(tab.getLeft(), getHeight() - dp(3), tab.getRight(), getHeight(), mPaint);
        }
    }
}
