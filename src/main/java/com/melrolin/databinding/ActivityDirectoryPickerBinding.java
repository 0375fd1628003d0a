/*
 * Wraps the activity_directory_picker layout and exposes seven required children as final fields
 * beside the RelativeLayout root: a button, a list, a nested container, three labels and a
 * toolbar. Inflation always goes through bind, which looks the children up in a fixed order and
 * builds the holder only once every one is found. The first absent child ends the search, so a
 * layout lacking several views reports only the earliest one in that order.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class ActivityDirectoryPickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton imageButton;

  @NonNull
  public final RecyclerView recyclerview;

  /**
   * A nested container found by id, distinct from the root returned by getRoot.
   */
  @NonNull
  public final RelativeLayout relativeLayout1;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView textView9;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The constructor is private, so a holder exists only after bind has found all seven views.
   */
  private ActivityDirectoryPickerBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton imageButton, @NonNull RecyclerView recyclerview,
      @NonNull RelativeLayout relativeLayout1, @NonNull TextView textView7,
      @NonNull TextView textView8, @NonNull TextView textView9, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.imageButton = imageButton;
    this.recyclerview = recyclerview;
    this.relativeLayout1 = relativeLayout1;
    this.textView7 = textView7;
    this.textView8 = textView8;
    this.textView9 = textView9;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDirectoryPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDirectoryPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets parent supply layout parameters. Attaching
    // is then done explicitly, so a null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.activity_directory_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDirectoryPickerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // The lookup order matters only for error reporting. If both imageButton and toolbar are
      // missing, the message names imageButton because its id is assigned first.
      id = R.id.imageButton;
      ImageButton imageButton = ViewBindings.findChildViewById(rootView, id);
      if (imageButton == null) {
        break missingId;
      }

      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      id = R.id.relativeLayout1;
      RelativeLayout relativeLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout1 == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.textView9;
      TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only here, so a root of another type passes all the lookups and then
      // throws ClassCastException.
      return new ActivityDirectoryPickerBinding((RelativeLayout) rootView, imageButton, recyclerview,
          relativeLayout1, textView7, textView8, textView9, toolbar);
    }
    // Gives a name in the form package:type/entry, such as "com.melrolin:id/toolbar", for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers need not declare it, and it propagates out of both
    // inflate overloads too.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
