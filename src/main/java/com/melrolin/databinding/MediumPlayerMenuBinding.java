/*
 * Binds the views of R.layout.medium_player_menu: a LinearLayout root holding four text views, one
 * AppCompatImageView and two ImageViews. Either inflate overload builds the view tree and passes
 * its root to bind. bind resolves the seven children by ID in field order and stops at the first
 * one that is missing. The resulting object exposes each child as a final public field, and
 * getRoot returns the LinearLayout itself.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class MediumPlayerMenuBinding implements ViewBinding {
  /**
   * This is the container passed to bind; it stays private so callers reach it only through
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView episodeInfo;

  @NonNull
  public final TextView fullscreenCarmode;

  @NonNull
  public final AppCompatImageView menuButton;

  @NonNull
  public final TextView playbackSpeed;

  @NonNull
  public final ImageView playbackSpeedDecrease;

  @NonNull
  public final ImageView playbackSpeedIncrease;

  @NonNull
  public final TextView removeCurrent;

  private MediumPlayerMenuBinding(@NonNull LinearLayout rootView, @NonNull TextView episodeInfo,
      @NonNull TextView fullscreenCarmode, @NonNull AppCompatImageView menuButton,
      @NonNull TextView playbackSpeed, @NonNull ImageView playbackSpeedDecrease,
      @NonNull ImageView playbackSpeedIncrease, @NonNull TextView removeCurrent) {
    this.rootView = rootView;
    this.episodeInfo = episodeInfo;
    this.fullscreenCarmode = fullscreenCarmode;
    this.menuButton = menuButton;
    this.playbackSpeed = playbackSpeed;
    this.playbackSpeedDecrease = playbackSpeedDecrease;
    this.playbackSpeedIncrease = playbackSpeedIncrease;
    this.removeCurrent = removeCurrent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediumPlayerMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attachment, so the root gets no layout
    // parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediumPlayerMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater only reads layout parameters from parent. The addView
    // call below does the attaching and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.medium_player_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediumPlayerMenuBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // id is overwritten before each lookup, so the code after this block reports exactly the child
    // that was absent. For example, if the first six are found and remove_current is missing, the
    // message names R.id.remove_current.
    missingId: {
      id = R.id.episode_info;
      TextView episodeInfo = ViewBindings.findChildViewById(rootView, id);
      if (episodeInfo == null) {
        break missingId;
      }

      id = R.id.fullscreen_carmode;
      TextView fullscreenCarmode = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenCarmode == null) {
        break missingId;
      }

      id = R.id.menu_button;
      // The declared type here fixes the cast of the lookup result, so a view with this ID of
      // another type fails with ClassCastException.
      AppCompatImageView menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.playback_speed;
      TextView playbackSpeed = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeed == null) {
        break missingId;
      }

      id = R.id.playback_speed_decrease;
      ImageView playbackSpeedDecrease = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeedDecrease == null) {
        break missingId;
      }

      id = R.id.playback_speed_increase;
      ImageView playbackSpeedIncrease = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeedIncrease == null) {
        break missingId;
      }

      id = R.id.remove_current;
      TextView removeCurrent = ViewBindings.findChildViewById(rootView, id);
      if (removeCurrent == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if it is not a LinearLayout, and this check
      // happens only after all seven lookups succeed.
      return new MediumPlayerMenuBinding((LinearLayout) rootView, episodeInfo, fullscreenCarmode,
          menuButton, playbackSpeed, playbackSpeedDecrease, playbackSpeedIncrease, removeCurrent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
