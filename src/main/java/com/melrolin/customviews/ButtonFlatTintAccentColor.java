/*
 * Builds a flat rounded button inside a FrameLayout. It reads text, minimum size and horizontal
 * padding from the CustomButton styleable and inflates the rounded_flat_button layout into itself.
 * It paints the background and the text with colours resolved from the current theme's accent
 * attributes. Every constructor funnels into init, so a view built in code, with null attrs, gets
 * the dimension defaults and no text.
 */
package com.melrolin.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolin.R;
import com.melrolin.utils.ImageUtils;
import com.melrolin.utils.UiUtils;

public class ButtonFlatTintAccentColor extends FrameLayout {

    public ButtonFlatTintAccentColor(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public ButtonFlatTintAccentColor(@NonNull Context context,
                                     @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ButtonFlatTintAccentColor(@NonNull Context context,
                                     @Nullable AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @SuppressWarnings("deprecation")
    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Indices are positions in the CustomButton styleable array: 0 is read as min width, 1 as
        // min height, 2 as text and 3 as horizontal padding.
        final TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);
        final String text = attributes.getString(2);
        final int minWidth = attributes.getDimensionPixelSize(0, getResources().getDimensionPixelSize(R.dimen.button_flat_min_width));
        final int minHeight = attributes.getDimensionPixelSize(1, getResources().getDimensionPixelSize(R.dimen.button_flat_min_height));
        // -1 marks the attribute as absent, so the layout's own horizontal padding is kept.
        final int paddingHorizontal = attributes.getDimensionPixelOffset(3, -1);
        // Recycled only after all values are read; the TypedArray must not be touched after this.
        attributes.recycle();

        // attachToRoot is true, so the inflated content is added to this view and the returned
        // view is this FrameLayout, which findViewById then searches.
        final View buttonLayout = LayoutInflater.from(context).inflate(R.layout.rounded_flat_button, this, true);
        final TextView titleTextView = buttonLayout.findViewById(R.id.title);
        titleTextView.setMinWidth(minWidth);
        titleTextView.setMinHeight(minHeight);
        if(paddingHorizontal != -1) {
            // Start and end get the same value, and the current top and bottom padding are reused
            // unchanged.
            titleTextView.setPaddingRelative(paddingHorizontal, titleTextView.getPaddingTop(), paddingHorizontal, titleTextView.getPaddingBottom());
        }

        final int backgroundTint = UiUtils.attributeToColor(context, R.attr.themedAccentColor);
        // In the layout editor the background is tinted through a tint list; at runtime ImageUtils
        // supplies a drawable already coloured with the accent.
        if(isInEditMode()) {
            setBackgroundResource(R.drawable.rounded_rectangle_5dp);
            setBackgroundTintList(ColorStateList.valueOf(backgroundTint));
        } else {
            setBackground(ImageUtils.getColoredDrawable(context, R.drawable.rounded_rectangle_5dp, backgroundTint));
        }

        // The text colour comes from a separate theme attribute, so it can contrast with the
        // accent background.
        titleTextView.setTextColor(UiUtils.attributeToColor(context, R.attr.themedAccentTintButtonTextColor));
        titleTextView.setText(text);
    }
}
