/*
 * Plain stand-in for the in-app message library's carousel view (no promo server here, so it
 * holds no messages and shows nothing). Only the members the app calls.
 */
package com.torverel.trumpet.ui.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TrumpetCarouselView extends FrameLayout {
    public TrumpetCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
