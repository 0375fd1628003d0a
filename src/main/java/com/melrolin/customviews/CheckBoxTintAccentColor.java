/*
 * Check box whose button drawable is tinted with the theme's themedAccentColor in every state. All
 * three constructors call init after the parent constructor, so this tint replaces any tint
 * applied from XML attributes.
 */
package com.melrolin.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.melrolin.R;

public class CheckBoxTintAccentColor extends AppCompatCheckBox {

    public CheckBoxTintAccentColor(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CheckBoxTintAccentColor(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CheckBoxTintAccentColor(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        final TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed, so typedValue.data holds the final
        // colour; CompoundButtonCompat applies the tint on older API levels as well.
        context.getTheme().resolveAttribute(R.attr.themedAccentColor, typedValue, true);
        CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(typedValue.data));
    }

}
