/*
 * Holds the views of a dialog layout whose root is a LinearLayout: two text buttons, a progress
 * bar and a list. inflate creates the tree and passes it to bind. bind resolves button_continue,
 * button_skip, loading_progress and suggestions_list_series in that order. It stops with an
 * exception naming the first one absent, so callers of a returned binding never see a null view.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

/**
 * Binds the dialog_featured_podcasts layout: the list of podcasts, its progress bar and the two buttons.
 */
public final class DialogFeaturedPodcastsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buttonContinue;

  @NonNull
  public final TextView buttonSkip;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final ListView suggestionsListSeries;

  private DialogFeaturedPodcastsBinding(@NonNull LinearLayout rootView, @NonNull TextView buttonContinue, @NonNull TextView buttonSkip, @NonNull ProgressBar loadingProgress, @NonNull ListView suggestionsListSeries) {
    this.rootView = rootView;
    this.buttonContinue = buttonContinue;
    this.buttonSkip = buttonSkip;
    this.loadingProgress = loadingProgress;
    this.suggestionsListSeries = suggestionsListSeries;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFeaturedPodcastsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFeaturedPodcastsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the returned view is the layout's root. Any attaching
    // happens below.
    View root = inflater.inflate(R.layout.dialog_featured_podcasts, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null or this throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFeaturedPodcastsBinding bind(@NonNull View rootView) {
    int id;
    // The block holds all four lookups. A break jumps to the error path with id still set to the
    // view that was not found; for example, a missing list leaves R.id.suggestions_list_series.
    missingId: {
      id = R.id.button_continue;
      TextView buttonContinue = ViewBindings.findChildViewById(rootView, id);
      if (buttonContinue == null) {
        break missingId;
      }

      id = R.id.button_skip;
      TextView buttonSkip = ViewBindings.findChildViewById(rootView, id);
      if (buttonSkip == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.suggestions_list_series;
      ListView suggestionsListSeries = ViewBindings.findChildViewById(rootView, id);
      if (suggestionsListSeries == null) {
        break missingId;
      }

      // Only reached when all four views exist. The root must be a LinearLayout or the cast throws
      // ClassCastException.
      return new DialogFeaturedPodcastsBinding((LinearLayout) rootView, buttonContinue, buttonSkip, loadingProgress, suggestionsListSeries);
    }
    // getResourceName yields the id's name for the message; the exception is thrown instead of
    // returning a partial binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
