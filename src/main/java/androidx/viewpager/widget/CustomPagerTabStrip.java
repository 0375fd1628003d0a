package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of the channel and episode browsers; it sits in the ViewPager's package, beside
 * the PagerTabStrip it extends.
 */
public class CustomPagerTabStrip extends PagerTabStrip {
	public CustomPagerTabStrip(Context context) {
		super(context);
	}

	public CustomPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
