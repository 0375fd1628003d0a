/*
 * A text view used as a subscribe toggle. setSubscribed sets its selected state, label and text
 * colour together, and the constructor centres the text and starts it unsubscribed.
 */
package com.melrolin.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.melrolin.R;
import com.melrolin.utils.UiUtils;

/**
 * The subscribe toggle of a series card: "Subscribe" in the accent colour, or "Subscribed".
 */
public class SubscribeButton extends AppCompatTextView {

    public SubscribeButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // Starting unsubscribed means the label and accent colour are set even if no caller ever
        // sets the state.
        setSubscribed(false);
    }

    public void setSubscribed(boolean subscribed) {
        setSelected(subscribed);
        setText(subscribed ? R.string.subscribe_button_subscribed : R.string.subscribe_button_subscribe);
        // Both colours are resolved from theme attributes on each call, so they follow the
        // context's current theme.
        setTextColor(subscribed ? UiUtils.attributeToColor(getContext(), R.attr.themedBodyText1Color)
                : UiUtils.attributeToColor(getContext(), R.attr.themedAccentColor));
    }
}
