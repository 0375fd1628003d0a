/*
 * Binds the fragment_topics layout to three views: header_logo, header_title and
 * topics_flow_layout, the last typed as the app's FlowLayout. inflate produces the tree and bind
 * resolves the three IDs in that order. bind returns a binding or throws NullPointerException
 * naming the first missing one.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.FlowLayout;

public final class FragmentTopicsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView headerLogo;

  @NonNull
  public final AppCompatTextView headerTitle;

  /**
   * If the layout declares another view class under this ID, bind fails with ClassCastException,
   * not the missing-view error.
   */
  @NonNull
  public final FlowLayout topicsFlowLayout;

  private FragmentTopicsBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView headerLogo, @NonNull AppCompatTextView headerTitle,
      @NonNull FlowLayout topicsFlowLayout) {
    this.rootView = rootView;
    this.headerLogo = headerLogo;
    this.headerTitle = headerTitle;
    this.topicsFlowLayout = topicsFlowLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTopicsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTopicsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below. parent is passed only so layout params match it.
    View root = inflater.inflate(R.layout.fragment_topics, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTopicsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported after the block.
    int id;
    missingId: {
      id = R.id.header_logo;
      AppCompatImageView headerLogo = ViewBindings.findChildViewById(rootView, id);
      if (headerLogo == null) {
        break missingId;
      }

      id = R.id.header_title;
      AppCompatTextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.topics_flow_layout;
      FlowLayout topicsFlowLayout = ViewBindings.findChildViewById(rootView, id);
      if (topicsFlowLayout == null) {
        break missingId;
      }

      // Requires the layout's root to be a RelativeLayout, otherwise ClassCastException.
      return new FragmentTopicsBinding((RelativeLayout) rootView, headerLogo, headerTitle,
          topicsFlowLayout);
    }
    // For example, if header_title is missing after header_logo was found, the message ends in
    // id/header_title and topics_flow_layout is not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
