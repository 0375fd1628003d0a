package com.melrolin.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable helpers.
 */
public class ImageUtils {

    /**
     * A copy of the drawable tinted with the colour; the shared drawable stays as it is.
     */
    public static Drawable getColoredDrawable(Context context, @DrawableRes int drawableRes, @ColorInt int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
