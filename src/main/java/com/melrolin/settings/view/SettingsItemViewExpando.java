/*
 * Settings row with a title and an optional description that the user taps to open something
 * further. All four constructors delegate to init, which reads the title and description
 * attributes, inflates the bound layout into this RelativeLayout and applies the theme's
 * selectable background. Setters replace the texts after construction, and disabling the row only
 * lowers its alpha.
 */
package com.melrolin.settings.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.melrolin.R;
import com.melrolin.databinding.SettingsItemViewExpandoBinding;

public class SettingsItemViewExpando extends RelativeLayout {
  private SettingsItemViewExpandoBinding binding;

  public SettingsItemViewExpando(@NonNull Context context) {
    super(context);
    init(context, null);
  }

  private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
    // The default style arguments here are 0, so the defStyleAttr and defStyleRes passed to the
    // constructors do not affect the title or description; only attrs and the theme do.
    TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItemView, 0, 0);
    String title = array.getString(2);
    String description = array.getString(1);
    // Recycled as soon as both strings are copied; the array is not used after this point.
    array.recycle();

    LayoutInflater inflater = LayoutInflater.from(context);
    binding = SettingsItemViewExpandoBinding.inflate(inflater, this);
    binding.title.setText(title);

    // A null or empty description collapses with GONE, so the title takes the full height of the
    // row.
    if (!TextUtils.isEmpty(description)) {
      binding.description.setText(description);
      binding.description.setVisibility(View.VISIBLE);
    } else {
      binding.description.setVisibility(View.GONE);
    }

    TypedValue outValue = new TypedValue();
    // The third argument resolves the attribute through to a resource id that
    // setBackgroundResource can use.
    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    setBackgroundResource(outValue.resourceId);
  }

  public void setDescription(CharSequence description) {
    binding.description.setText(description);
    binding.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Children keep their own enabled state, because ViewGroup.setEnabled does not pass it down.
    setAlpha(enabled ? 1 : 0.5f);
  }

  public void setTitle(CharSequence title) {
    binding.title.setText(title);
  }

  public SettingsItemViewExpando(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public void setDescription(@StringRes int id) {
    binding.description.setText(id);
    // This overload shows the description even when the string resource is empty.
    binding.description.setVisibility(View.VISIBLE);
  }

  public void setTitle(@StringRes int id) {
    binding.title.setText(id);
  }

  public void setDescription(CharSequence text, TextView.BufferType type) {
    binding.description.setText(text, type);
    // This applies the same empty check as the single-argument setter while passing the buffer
    // type through.
    binding.description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
  }

  public SettingsItemViewExpando(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  public SettingsItemViewExpando(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }
}
