/*
 * Binds the listitem_channel layout to six typed views: an ImageViewRoundedCorners, three
 * ImageViews and two TextViews, under a RelativeLayout root. inflate creates the tree and bind
 * looks the IDs up in a fixed order. bind builds the binding only when all six exist, otherwise it
 * throws NullPointerException naming the first ID not found.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ImageViewRoundedCorners;

public final class ListitemChannelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as the app's ImageViewRoundedCorners. A plain ImageView under icon_series in the layout
   * makes bind throw ClassCastException.
   */
  @NonNull
  public final ImageViewRoundedCorners iconSeries;

  @NonNull
  public final ImageView imageViewAutoDownload;

  @NonNull
  public final ImageView imageViewAutonotification;

  @NonNull
  public final ImageView imageViewDisabled;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView title;

  private ListitemChannelBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageViewRoundedCorners iconSeries, @NonNull ImageView imageViewAutoDownload,
      @NonNull ImageView imageViewAutonotification, @NonNull ImageView imageViewDisabled,
      @NonNull TextView textView7, @NonNull TextView title) {
    this.rootView = rootView;
    this.iconSeries = iconSeries;
    this.imageViewAutoDownload = imageViewAutoDownload;
    this.imageViewAutonotification = imageViewAutonotification;
    this.imageViewDisabled = imageViewDisabled;
    this.textView7 = textView7;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the item root gets no layout params from a container. The three-argument
    // overload passes the real parent for that.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; attaching, if requested, happens through addView below.
    View root = inflater.inflate(R.layout.listitem_channel, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, otherwise
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemChannelBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported after the block.
    int id;
    missingId: {
      // The order of checks decides what is reported. If both icon_series and title are missing,
      // only icon_series appears in the message.
      id = R.id.icon_series;
      ImageViewRoundedCorners iconSeries = ViewBindings.findChildViewById(rootView, id);
      if (iconSeries == null) {
        break missingId;
      }

      id = R.id.imageViewAutoDownload;
      ImageView imageViewAutoDownload = ViewBindings.findChildViewById(rootView, id);
      if (imageViewAutoDownload == null) {
        break missingId;
      }

      id = R.id.imageViewAutonotification;
      ImageView imageViewAutonotification = ViewBindings.findChildViewById(rootView, id);
      if (imageViewAutonotification == null) {
        break missingId;
      }

      id = R.id.imageViewDisabled;
      ImageView imageViewDisabled = ViewBindings.findChildViewById(rootView, id);
      if (imageViewDisabled == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // All six lookups succeeded. The cast requires a RelativeLayout root.
      return new ListitemChannelBinding((RelativeLayout) rootView, iconSeries,
          imageViewAutoDownload, imageViewAutonotification, imageViewDisabled, textView7, title);
    }
    // getResourceName gives package:type/entry form. For example, a missing imageViewDisabled
    // yields a message ending in id/imageViewDisabled.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
