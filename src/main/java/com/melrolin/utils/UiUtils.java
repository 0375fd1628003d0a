/*
 * Small stateless helpers that read the context's theme and resources or a TextView's layout; each
 * call stands alone.
 */
package com.melrolin.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.core.content.ContextCompat;

/**
 * Theme and view helpers.
 */
public class UiUtils {

    /**
     * The colour a theme attribute resolves to in the context's theme.
     */
    public static int attributeToColor(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A nonzero resource id means the attribute points to a colour resource, which is looked
        // up through ContextCompat; otherwise the colour value is held inline in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int dpToPx(Context context, float dp) {
        // Density-independent pixels are multiplied by the display density and rounded: 10 dp at
        // xhdpi (density 2.0) gives 20 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static Drawable getSelectableItemBackground(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        return ContextCompat.getDrawable(context, value.resourceId);
    }

    /**
     * True when the laid-out text is cut short with an ellipsis.
     */
    public static boolean isTextEllipsided(TextView textView) {
        Layout layout = textView.getLayout();
        // Before the view is laid out there is no Layout, so the text counts as not ellipsized.
        if (layout == null) {
            return false;
        }
        for (int line = 0; line < layout.getLineCount(); line++) {
            if (layout.getEllipsisCount(line) > 0) {
                return true;
            }
        }
        return false;
    }
}
