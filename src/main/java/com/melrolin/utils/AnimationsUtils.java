package com.melrolin.utils;

import android.view.View;

/**
 * View animations.
 */
public class AnimationsUtils {

    /** Fades the view out, then gives it the visibility (INVISIBLE or GONE). */
    public static void fadeOut(View view, int visibility) {
        view.animate().alpha(0f).withEndAction(() -> {
            view.setVisibility(visibility);
            view.setAlpha(1f);
        });
    }
}
