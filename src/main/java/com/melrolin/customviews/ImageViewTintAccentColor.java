/*
 * Image view tinted with the theme's themedAccentColor when it is constructed; tint lets callers
 * replace that with another colour later.
 */
package com.melrolin.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.melrolin.R;

public class ImageViewTintAccentColor extends AppCompatImageView {

    public ImageViewTintAccentColor(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ImageViewTintAccentColor(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewTintAccentColor(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        final TypedValue typedValue = new TypedValue();
        // With resolveRefs true, typedValue.data holds the resolved colour used as the tint.
        context.getTheme().resolveAttribute(R.attr.themedAccentColor, typedValue, true);
        tint(typedValue.data);
    }

    public void tint(int tint) {
        // A single-colour list, so the same tint applies in every view state and replaces any
        // earlier tint.
        setImageTintList(ColorStateList.valueOf(tint));
    }


}
