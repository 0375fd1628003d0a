/*
 * Frame that styles itself as a rounded settings-section card once it has been inflated from XML.
 * It picks a background colour from theme attributes, paints the section drawable in that colour,
 * and installs an outline so that the elevation shadow follows the rounded corners. The
 * constructors only delegate, and all styling happens in onFinishInflate.
 */
package com.melrolin.settings.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolin.R;
import com.melrolin.utils.ColorUtils;
import com.melrolin.utils.ImageUtils;
import com.melrolin.utils.UiUtils;

public class SettingsSectionCardView extends FrameLayout {

  public SettingsSectionCardView(@NonNull Context context) {
    super(context);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // The layout preview tints the drawable with a ColorStateList of the secondary background
    // colour instead of going through ImageUtils.
    if (isInEditMode()) {
      setBackgroundResource(R.drawable.settings_section_background);
      setBackgroundTintList(ColorStateList.valueOf(UiUtils.attributeToColor(getContext(), R.attr.themedBackgroundSecondaryColor)));
    } else {
      int colorPrimary = UiUtils.attributeToColor(getContext(), R.attr.themedBackgroundColor);
      // The primary background is kept only when it is very light; otherwise the secondary colour
      // is used, so a dark theme gets the secondary card colour.
      if (!ColorUtils.isColorVeryLight(colorPrimary)) {
        colorPrimary = UiUtils.attributeToColor(getContext(), R.attr.themedBackgroundSecondaryColor);
      }

      setBackground(ImageUtils.getColoredDrawable(getContext(), R.drawable.settings_section_background, colorPrimary));
    }

    final int elevation = getResources().getDimensionPixelSize(R.dimen.settings_card_elevation);
    final int radius = getResources().getDimensionPixelSize(R.dimen.settings_card_radius);
    setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        // The outline starts half the elevation above the view; for example, an elevation of 8px
        // gives a shape from y = -4 down to the view height, with the card's corner radius.
        outline.setRoundRect(0, -(elevation / 2), view.getWidth(), view.getHeight(), radius);
        // Outline alpha scales the opacity of the cast shadow, so 0.2 keeps it faint.
        outline.setAlpha(0.2f);
      }
    });
    setElevation(elevation);
  }

  public SettingsSectionCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public SettingsSectionCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
