/*
 * Binds a layout that is a single TextView. Its root and its title field are the same view, so no
 * child lookup can fail.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melrolin.R;

/**
 * Binds the checkable_pill_view layout: the pill's title, which is the root.
 */
public final class CheckablePillViewBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView title;

  private CheckablePillViewBinding(@NonNull TextView rootView, @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckablePillViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CheckablePillViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.checkable_pill_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckablePillViewBinding bind(@NonNull View rootView) {
    // Checks for null explicitly, because casting null would succeed and leave a binding with null
    // fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // title is the root itself, so the title field and getRoot return the same object. A root that
    // is not a TextView throws ClassCastException.
    TextView title = (TextView) rootView;
    return new CheckablePillViewBinding((TextView) rootView, title);
  }
}
