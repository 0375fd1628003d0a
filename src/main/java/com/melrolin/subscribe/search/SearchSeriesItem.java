/*
 * Search-result row that shows a series' title, description, image and subscribe button, and
 * reports sponsored-content impressions, clicks and subscriptions. bind stores the series, fills
 * the views and installs the click handlers, so every handler acts on the last bound series. A
 * subscribe tap marks the model, informs the listener, fades out the button and hands the URL to
 * SubscribeUtils.
 */
package com.melrolin.subscribe.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolin.adapters.ImageLazy;
import com.melrolin.campaigns.CampaignsAnalytics;
import com.melrolin.databinding.ListitemSearchSeriesBinding;
import com.melrolin.subscribe.SubscribeUtils;
import com.melrolin.utils.AnimationsUtils;

public class SearchSeriesItem extends FrameLayout {
  private ListitemSearchSeriesBinding binding;
  @Nullable
  private SubscribeUtils.SubscribeListener mSubscribeListener;

  private SearchSeries mSeries;
  /**
   * Stays true until an impression is logged, so it is cleared only by a sponsored bind.
   */
  private boolean mTrackImpressions;

  public SearchSeriesItem(@NonNull Context context) {
    super(context);
    LayoutInflater inflater = LayoutInflater.from(context);
    binding = ListitemSearchSeriesBinding.inflate(inflater, this);
  }

  private void observeUi() {
    binding.description.setOnClickListener(v -> showDescription());
    // These listeners are set on every bind and replace the previous lambdas.
    binding.subscribeButton.setOnClickListener(v -> subscribe());
  }

  private void showDescription() {
    // A long toast shows the full description text, and the tap counts as a content click.
    Toast.makeText(getContext(), binding.description.getText(), Toast.LENGTH_LONG).show();
    trackContentClick();
  }

  private void subscribe() {
    // The model is updated first, so a later rebind of the same object keeps the button hidden.
    mSeries.isSubscribed = true;
    if (mSubscribeListener != null) {
      mSubscribeListener.onSubscribe(mSeries.url, true);
    }

    // Fading to INVISIBLE matches what bind uses for subscribed series, so the layout does not
    // shift.
    AnimationsUtils.fadeOut(binding.subscribeButton, View.INVISIBLE);
    // The application context is passed because the insert runs later on a background executor,
    // beyond this row's binding.
    SubscribeUtils.subscribe(getContext().getApplicationContext(), mSeries.url);

    if (mSeries.isSponsoredContent()) {
      CampaignsAnalytics.searchSponsoredContentSubscribe(mSeries);
    }
  }

  private void trackContentClick() {
    if (mSeries != null && mSeries.isSponsoredContent()) {
      CampaignsAnalytics.searchSponsoredContentClick(mSeries);
    }
  }

  public void bind(@NonNull SearchSeries series) {
    // For example, binding sponsored A logs one impression; binding an equal A again logs nothing;
    // binding a different B logs again.
    boolean isDifferent = mSeries == null || !mSeries.equals(series);
    if (isDifferent) {
      mTrackImpressions = true;
    }

    mSeries = series;

    binding.title.setText(series.title);
    binding.description.setText(series.description);
    // INVISIBLE keeps the button's space, so rows line up whether or not the series is subscribed.
    binding.subscribeButton.setVisibility(series.isSubscribed ? View.INVISIBLE : View.VISIBLE);
    binding.subscribeButton.setTag(series.url);
    ImageLazy.getInstance(getContext()).submit(new ImageLazy.ListItemImageLoader(series.imageUrl, binding.image, getContext()));

    boolean isSponsoredContent = series.isSponsoredContent();
    binding.sponsoredContentLabel.setVisibility(isSponsoredContent ? View.VISIBLE : View.GONE);

    // isDifferent already sets mTrackImpressions, so the flag alone decides whether to log.
    if (isSponsoredContent && (mTrackImpressions || isDifferent)) {
      CampaignsAnalytics.searchSponsoredContentImpression(series);
      mTrackImpressions = false;
    }

    // A tap anywhere on the row counts as a content click for sponsored series.
    setOnClickListener(v -> trackContentClick());

    observeUi();
  }

  public void setSubscribeListener(@Nullable SubscribeUtils.SubscribeListener listener) {
    mSubscribeListener = listener;
  }
}
