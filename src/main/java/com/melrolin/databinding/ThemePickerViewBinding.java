/*
 * Gives typed access to a close button and nine theme option rows in a layout whose views are
 * inflated directly into a container the caller supplies. inflate adds the layout's children
 * straight into parent and then binds against parent itself, so the binding's root is that
 * container rather than a view created here. bind requires all ten ids to resolve under the root.
 * The first missing one stops construction with a NullPointerException that carries its resource
 * name.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class ThemePickerViewBinding implements ViewBinding {
  /**
   * Holds whatever view bind was given. After inflate this is the caller's parent, which is why it
   * is typed as a plain View.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView buttonClose;

  @NonNull
  public final LinearLayout themeBeach;

  @NonNull
  public final LinearLayout themeClassic;

  @NonNull
  public final LinearLayout themeClassicLight;

  @NonNull
  public final LinearLayout themeEmpire;

  @NonNull
  public final LinearLayout themeFormal;

  @NonNull
  public final LinearLayout themeGraphite;

  @NonNull
  public final LinearLayout themeLunar;

  @NonNull
  public final LinearLayout themeMint;

  @NonNull
  public final LinearLayout themePodcastAndWine;

  private ThemePickerViewBinding(@NonNull View rootView, @NonNull ImageView buttonClose,
      @NonNull LinearLayout themeBeach, @NonNull LinearLayout themeClassic,
      @NonNull LinearLayout themeClassicLight, @NonNull LinearLayout themeEmpire,
      @NonNull LinearLayout themeFormal, @NonNull LinearLayout themeGraphite,
      @NonNull LinearLayout themeLunar, @NonNull LinearLayout themeMint,
      @NonNull LinearLayout themePodcastAndWine) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.themeBeach = themeBeach;
    this.themeClassic = themeClassic;
    this.themeClassicLight = themeClassicLight;
    this.themeEmpire = themeEmpire;
    this.themeFormal = themeFormal;
    this.themeGraphite = themeGraphite;
    this.themeLunar = themeLunar;
    this.themeMint = themeMint;
    this.themePodcastAndWine = themePodcastAndWine;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Only this two-argument form exists, because the layout content must be inflated into an
   * existing container.
   */
  @NonNull
  public static ThemePickerViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with the message "parent" before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This two-argument inflate attaches to parent, so the layout's views become parent's
    // descendants and the returned view is not needed.
    inflater.inflate(R.layout.theme_picker_view, parent);
    // Binding against parent lets the lookups search the views just added to it.
    return bind(parent);
  }

  @NonNull
  public static ThemePickerViewBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be named in the exception.
    int id;
    // The ten lookups run in declaration order. If theme_lunar and theme_mint were both absent,
    // the exception would report theme_lunar because it is checked first.
    missingId: {
      id = R.id.button_close;
      ImageView buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.theme_beach;
      LinearLayout themeBeach = ViewBindings.findChildViewById(rootView, id);
      if (themeBeach == null) {
        break missingId;
      }

      id = R.id.theme_classic;
      LinearLayout themeClassic = ViewBindings.findChildViewById(rootView, id);
      if (themeClassic == null) {
        break missingId;
      }

      id = R.id.theme_classic_light;
      LinearLayout themeClassicLight = ViewBindings.findChildViewById(rootView, id);
      if (themeClassicLight == null) {
        break missingId;
      }

      id = R.id.theme_empire;
      LinearLayout themeEmpire = ViewBindings.findChildViewById(rootView, id);
      if (themeEmpire == null) {
        break missingId;
      }

      id = R.id.theme_formal;
      LinearLayout themeFormal = ViewBindings.findChildViewById(rootView, id);
      if (themeFormal == null) {
        break missingId;
      }

      id = R.id.theme_graphite;
      LinearLayout themeGraphite = ViewBindings.findChildViewById(rootView, id);
      if (themeGraphite == null) {
        break missingId;
      }

      id = R.id.theme_lunar;
      LinearLayout themeLunar = ViewBindings.findChildViewById(rootView, id);
      if (themeLunar == null) {
        break missingId;
      }

      id = R.id.theme_mint;
      LinearLayout themeMint = ViewBindings.findChildViewById(rootView, id);
      if (themeMint == null) {
        break missingId;
      }

      id = R.id.theme_podcast_and_wine;
      LinearLayout themePodcastAndWine = ViewBindings.findChildViewById(rootView, id);
      if (themePodcastAndWine == null) {
        break missingId;
      }

      // Every view that reaches the constructor is non-null, which is what lets the public fields
      // be marked @NonNull.
      return new ThemePickerViewBinding(rootView, buttonClose, themeBeach, themeClassic,
          themeClassicLight, themeEmpire, themeFormal, themeGraphite, themeLunar, themeMint,
          themePodcastAndWine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
