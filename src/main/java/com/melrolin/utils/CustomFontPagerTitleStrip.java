/*
 * Extends the ViewPager title strip so that every TextView child gets the platform monospace
 * typeface on each layout pass.
 */
package com.melrolin.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTitleStrip;

public class CustomFontPagerTitleStrip extends PagerTitleStrip {
	public CustomFontPagerTitleStrip(Context context) {
		super(context);
	}

	public CustomFontPagerTitleStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The base layout runs first so that the title views already exist and are placed before
		// their font is swapped.
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < getChildCount(); i++) {
			View nextChild = getChildAt(i);
			if (nextChild instanceof TextView) {
				// change the font to our monospaced one
				((TextView) nextChild).setTypeface(Typeface.MONOSPACE);
			}
		}
	}
}
