/*
 * Settings row that inflates a title, an optional description and a checkbox into this
 * RelativeLayout. All three constructors funnel into init, so rows built from XML attributes and
 * rows built in code are set up the same way. The checked state lives only in the bound checkbox,
 * and the row's getters, setters and toggle forward to it. A disabled row is dimmed to half
 * opacity.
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
import com.melrolin.databinding.SettingsItemViewCheckboxBinding;

public class SettingsItemViewCheckBox extends RelativeLayout {
  /**
   * Assigned in init by every constructor; the accessors below assume it is non-null.
   */
  private SettingsItemViewCheckboxBinding binding;

  public SettingsItemViewCheckBox(@NonNull Context context) {
    super(context);
    init(context, null);
  }

  private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
    // Index 2 supplies the title and index 1 the description; either is null when the attribute is
    // absent, for example with the one-argument constructor's null attrs.
    TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItemView, 0, 0);
    String title = array.getString(2);
    String description = array.getString(1);
    // Both strings have already been copied out, so the array can be recycled before inflation; it
    // must not be read after this.
    array.recycle();

    LayoutInflater inflater = LayoutInflater.from(context);
    // The two-argument inflate attaches the inflated views straight under this layout.
    binding = SettingsItemViewCheckboxBinding.inflate(inflater, this);
    binding.title.setText(title);

    // An empty or missing description uses GONE rather than INVISIBLE, so no space is reserved and
    // the title sits alone.
    if (!TextUtils.isEmpty(description)) {
      binding.description.setText(description);
      binding.description.setVisibility(View.VISIBLE);
    } else {
      binding.description.setVisibility(View.GONE);
    }

    TypedValue outValue = new TypedValue();
    // Resolving the reference gives a resource id, which is what setBackgroundResource needs to
    // show the theme's press feedback.
    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    setBackgroundResource(outValue.resourceId);
  }

  public boolean isChecked() {
    return binding.checkbox.isChecked();
  }

  public void setChecked(boolean checked) {
    binding.checkbox.setChecked(checked);
  }

  public void setDescription(CharSequence description) {
    binding.description.setText(description);
    binding.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Only the dimming is added here; ViewGroup.setEnabled does not pass the state on to children
    // such as the checkbox.
    setAlpha(enabled ? 1 : 0.5f);
  }

  public void setTitle(CharSequence title) {
    binding.title.setText(title);
  }

  public void toggle() {
    binding.checkbox.toggle();
  }

  public SettingsItemViewCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  /**
   * The resource-id variant always shows the description and skips the empty check that the
   * CharSequence overloads make.
   */
  public void setDescription(@StringRes int id) {
    binding.description.setText(id);
    binding.description.setVisibility(View.VISIBLE);
  }

  public void setTitle(@StringRes int id) {
    binding.title.setText(id);
  }

  public void setDescription(CharSequence text, TextView.BufferType type) {
    binding.description.setText(text, type);
    binding.description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
  }

  public SettingsItemViewCheckBox(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }
}
