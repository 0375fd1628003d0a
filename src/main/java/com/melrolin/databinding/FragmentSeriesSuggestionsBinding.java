/*
 * Wraps the inflated fragment_series_suggestions layout and holds typed references to seven of its
 * views, so callers read fields instead of calling findViewById. Both inflate overloads end in
 * bind. bind checks each required ID in a fixed order. It then either builds the binding through
 * the private constructor or throws, naming the first ID it could not find. Each field keeps
 * pointing at the view object found during bind.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class FragmentSeriesSuggestionsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout actionButtonsContainer;

  @NonNull
  public final AppCompatTextView addAllButton;

  @NonNull
  public final AppCompatImageView headerLogo;

  @NonNull
  public final AppCompatTextView headerTitle;

  @NonNull
  public final ListView listView;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final AppCompatTextView removeAllButton;

  private FragmentSeriesSuggestionsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout actionButtonsContainer, @NonNull AppCompatTextView addAllButton,
      @NonNull AppCompatImageView headerLogo, @NonNull AppCompatTextView headerTitle,
      @NonNull ListView listView, @NonNull ProgressBar loadingProgress,
      @NonNull AppCompatTextView removeAllButton) {
    this.rootView = rootView;
    this.actionButtonsContainer = actionButtonsContainer;
    this.addAllButton = addAllButton;
    this.headerLogo = headerLogo;
    this.headerTitle = headerTitle;
    this.listView = listView;
    this.loadingProgress = loadingProgress;
    this.removeAllButton = removeAllButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSeriesSuggestionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root
    // gets only what its own XML supplies.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSeriesSuggestionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here and attaches with addView below. Passing parent still lets the
    // inflater build layout params that match that container.
    View root = inflater.inflate(R.layout.fragment_series_suggestions, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null whenever attachToParent is true, otherwise this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSeriesSuggestionsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported after the block.
    int id;
    missingId: {
      id = R.id.action_buttons_container;
      LinearLayout actionButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonsContainer == null) {
        break missingId;
      }

      id = R.id.add_all_button;
      AppCompatTextView addAllButton = ViewBindings.findChildViewById(rootView, id);
      if (addAllButton == null) {
        break missingId;
      }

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

      id = R.id.list_view;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.remove_all_button;
      AppCompatTextView removeAllButton = ViewBindings.findChildViewById(rootView, id);
      if (removeAllButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout. Any other root type throws
      // ClassCastException here.
      return new FragmentSeriesSuggestionsBinding((RelativeLayout) rootView,
          actionButtonsContainer, addAllButton, headerLogo, headerTitle, listView, loadingProgress,
          removeAllButton);
    }
    // id still holds the ID that failed, and getResourceName turns it into package:type/entry
    // form. For example, if header_logo is absent but action_buttons_container and add_all_button
    // were found, the message ends in :id/header_logo and the four later IDs are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
