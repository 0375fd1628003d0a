/*
 * Holds the seven check box rows of a settings layout whose root is a RelativeLayout. inflate
 * builds the tree from the layout resource and passes it to bind. bind finds the rows one at a
 * time in a fixed order and stops at the first that is absent. The resulting exception names only
 * that first missing id, even when later rows are also absent. A binding only exists when all
 * seven rows were found.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.settings.view.SettingsItemViewCheckBox;

/**
 * Binds the activity_settings_playlists_and_tabs layout: its seven check box rows.
 */
public final class ActivitySettingsPlaylistsAndTabsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewCheckBox classicMode;

  @NonNull
  public final SettingsItemViewCheckBox continuousPlay;

  @NonNull
  public final SettingsItemViewCheckBox deleteWhenListened;

  @NonNull
  public final SettingsItemViewCheckBox playlistStreams;

  @NonNull
  public final SettingsItemViewCheckBox reverseDownloadsSort;

  @NonNull
  public final SettingsItemViewCheckBox showNavigationTabs;

  @NonNull
  public final SettingsItemViewCheckBox showPlayerInPlaylists;

  /**
   * Private, so bind is the only way to build an instance, and only after every row has been found
   * non-null.
   */
  private ActivitySettingsPlaylistsAndTabsBinding(@NonNull RelativeLayout rootView, @NonNull SettingsItemViewCheckBox classicMode, @NonNull SettingsItemViewCheckBox continuousPlay, @NonNull SettingsItemViewCheckBox deleteWhenListened, @NonNull SettingsItemViewCheckBox playlistStreams, @NonNull SettingsItemViewCheckBox reverseDownloadsSort, @NonNull SettingsItemViewCheckBox showNavigationTabs, @NonNull SettingsItemViewCheckBox showPlayerInPlaylists) {
    this.rootView = rootView;
    this.classicMode = classicMode;
    this.continuousPlay = continuousPlay;
    this.deleteWhenListened = deleteWhenListened;
    this.playlistStreams = playlistStreams;
    this.reverseDownloadsSort = reverseDownloadsSort;
    this.showNavigationTabs = showNavigationTabs;
    this.showPlayerInPlaylists = showPlayerInPlaylists;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsPlaylistsAndTabsBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent and does not attach it, so the root gets no parent-supplied
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsPlaylistsAndTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here. Attaching happens below so that
    // the returned root is the layout's own root, not the parent.
    View root = inflater.inflate(R.layout.activity_settings_playlists_and_tabs, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsPlaylistsAndTabsBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block acts as a single exit for all seven checks. id is set before each lookup,
    // so after a break it holds the id that failed. If show_navigation_tabs is absent, for
    // example, the loop leaves with R.id.show_navigation_tabs even though show_player_in_playlists
    // was never checked.
    missingId: {
      id = R.id.classic_mode;
      SettingsItemViewCheckBox classicMode = ViewBindings.findChildViewById(rootView, id);
      if (classicMode == null) {
        break missingId;
      }

      id = R.id.continuous_play;
      SettingsItemViewCheckBox continuousPlay = ViewBindings.findChildViewById(rootView, id);
      if (continuousPlay == null) {
        break missingId;
      }

      id = R.id.delete_when_listened;
      SettingsItemViewCheckBox deleteWhenListened = ViewBindings.findChildViewById(rootView, id);
      if (deleteWhenListened == null) {
        break missingId;
      }

      id = R.id.playlist_streams;
      SettingsItemViewCheckBox playlistStreams = ViewBindings.findChildViewById(rootView, id);
      if (playlistStreams == null) {
        break missingId;
      }

      id = R.id.reverse_downloads_sort;
      SettingsItemViewCheckBox reverseDownloadsSort = ViewBindings.findChildViewById(rootView, id);
      if (reverseDownloadsSort == null) {
        break missingId;
      }

      id = R.id.show_navigation_tabs;
      SettingsItemViewCheckBox showNavigationTabs = ViewBindings.findChildViewById(rootView, id);
      if (showNavigationTabs == null) {
        break missingId;
      }

      id = R.id.show_player_in_playlists;
      SettingsItemViewCheckBox showPlayerInPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (showPlayerInPlaylists == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The cast throws ClassCastException if the
      // root is not a RelativeLayout.
      return new ActivitySettingsPlaylistsAndTabsBinding((RelativeLayout) rootView, classicMode, continuousPlay, deleteWhenListened, playlistStreams, reverseDownloadsSort, showNavigationTabs, showPlayerInPlaylists);
    }
    // Turns the failing id into its resource name, so the message names the missing view rather
    // than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
