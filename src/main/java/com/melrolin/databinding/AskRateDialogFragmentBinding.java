/*
 * Holds the three buttons of a dialog layout whose root is a LinearLayout. inflate builds the
 * tree, adds it to the parent only when asked, and passes the layout root to bind. bind finds
 * close_button, contact_support_button and rate_button in that order and throws at the first that
 * is absent. A constructed binding therefore always holds all three views.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

/**
 * Binds the ask_rate_dialog_fragment layout: the rate, contact support and close buttons.
 */
public final class AskRateDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView closeButton;

  @NonNull
  public final TextView contactSupportButton;

  @NonNull
  public final TextView rateButton;

  private AskRateDialogFragmentBinding(@NonNull LinearLayout rootView, @NonNull TextView closeButton, @NonNull TextView contactSupportButton, @NonNull TextView rateButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.contactSupportButton = contactSupportButton;
    this.rateButton = rateButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AskRateDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AskRateDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the layout root rather than the parent. The parent, if any,
    // still supplies layout params.
    View root = inflater.inflate(R.layout.ask_rate_dialog_fragment, parent, false);
    if (attachToParent) {
      // A null parent here throws a NullPointerException when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AskRateDialogFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup. If rate_button alone is missing, the block is left
    // with id equal to R.id.rate_button, and that name goes into the message.
    missingId: {
      id = R.id.close_button;
      TextView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.contact_support_button;
      TextView contactSupportButton = ViewBindings.findChildViewById(rootView, id);
      if (contactSupportButton == null) {
        break missingId;
      }

      id = R.id.rate_button;
      TextView rateButton = ViewBindings.findChildViewById(rootView, id);
      if (rateButton == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; otherwise a ClassCastException is
      // thrown.
      return new AskRateDialogFragmentBinding((LinearLayout) rootView, closeButton, contactSupportButton, rateButton);
    }
    // The id is converted to its resource name so the exception states which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
