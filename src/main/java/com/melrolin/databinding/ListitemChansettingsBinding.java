/*
 * Binds the listitem_chansettings layout to ten typed views under a RelativeLayout root: two
 * ButtonFlatTintAccentColor buttons, an ImageViewRoundedCorners, five platform Switch views and
 * two TextViews. inflate builds the tree and bind resolves every ID in a fixed order. bind passes
 * the results to the private constructor, or throws NullPointerException naming the first ID it
 * could not find.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ButtonFlatTintAccentColor;
import com.melrolin.customviews.ImageViewRoundedCorners;

public final class ListitemChansettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ButtonFlatTintAccentColor button1;

  @NonNull
  public final ButtonFlatTintAccentColor button2;

  @NonNull
  public final ImageViewRoundedCorners imageView1;

  /**
   * android.widget.Switch from the platform, not an app subclass. The five switches are separate
   * IDs, switch1 to switch5, each checked on its own.
   */
  @NonNull
  public final Switch switch1;

  @NonNull
  public final Switch switch2;

  @NonNull
  public final Switch switch3;

  @NonNull
  public final Switch switch4;

  @NonNull
  public final Switch switch5;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  /**
   * Private, so bind is the only caller and every argument has been checked as non-null.
   */
  private ListitemChansettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull ButtonFlatTintAccentColor button1, @NonNull ButtonFlatTintAccentColor button2,
      @NonNull ImageViewRoundedCorners imageView1, @NonNull Switch switch1, @NonNull Switch switch2,
      @NonNull Switch switch3, @NonNull Switch switch4, @NonNull Switch switch5,
      @NonNull TextView textView1, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.imageView1 = imageView1;
    this.switch1 = switch1;
    this.switch2 = switch2;
    this.switch3 = switch3;
    this.switch4 = switch4;
    this.switch5 = switch5;
    this.textView1 = textView1;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemChansettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root keeps only the layout params from its own XML.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemChansettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and attaches through addView below. parent is still passed so
    // layout params match that container.
    View root = inflater.inflate(R.layout.listitem_chansettings, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, otherwise
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemChansettingsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported after the block.
    int id;
    missingId: {
      id = R.id.button1;
      // The lookup is generic and the cast happens on assignment. A different view class under
      // button1 throws ClassCastException instead of the missing-view error.
      ButtonFlatTintAccentColor button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button2;
      ButtonFlatTintAccentColor button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageViewRoundedCorners imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      // The Switch lookups run in numeric order, so if switch3 and switch5 are both missing, only
      // switch3 is reported.
      id = R.id.switch1;
      Switch switch1 = ViewBindings.findChildViewById(rootView, id);
      if (switch1 == null) {
        break missingId;
      }

      id = R.id.switch2;
      Switch switch2 = ViewBindings.findChildViewById(rootView, id);
      if (switch2 == null) {
        break missingId;
      }

      id = R.id.switch3;
      Switch switch3 = ViewBindings.findChildViewById(rootView, id);
      if (switch3 == null) {
        break missingId;
      }

      id = R.id.switch4;
      Switch switch4 = ViewBindings.findChildViewById(rootView, id);
      if (switch4 == null) {
        break missingId;
      }

      id = R.id.switch5;
      Switch switch5 = ViewBindings.findChildViewById(rootView, id);
      if (switch5 == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. The cast requires the layout's root to be a
      // RelativeLayout.
      return new ListitemChansettingsBinding((RelativeLayout) rootView, button1, button2,
          imageView1, switch1, switch2, switch3, switch4, switch5, textView1, textView2);
    }
    // id holds the ID that failed. For example, if textView2 is missing after the other nine were
    // found, the message ends in id/textView2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
