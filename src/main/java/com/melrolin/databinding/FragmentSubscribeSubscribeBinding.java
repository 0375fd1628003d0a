/*
 * Binds the fragment_subscribe_subscribe layout to nine typed view fields plus its RelativeLayout
 * root. inflate creates the view tree and passes it to bind. bind checks each required ID in a
 * fixed order and returns a binding only when all nine are present. The fields are public and
 * final, so each one keeps pointing at the view found during bind for the life of the binding.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ButtonFlatTintAccentColor;
import com.melrolin.customviews.CheckBoxTintAccentColor;

public final class FragmentSubscribeSubscribeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ButtonFlatTintAccentColor button1;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final AppCompatEditText feedUrlEditText;

  @NonNull
  public final ListView list;

  @NonNull
  public final AppCompatEditText passwordEditText;

  @NonNull
  public final CheckBoxTintAccentColor passwordProtectedFeedCheckBox;

  @NonNull
  public final AppCompatEditText usernameEditText;

  @NonNull
  public final LinearLayout usernamePasswordContainer;

  /**
   * Private, so the only route to an instance is bind, which ensures no argument is null.
   */
  private FragmentSubscribeSubscribeBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout bannerContainer, @NonNull ButtonFlatTintAccentColor button1,
      @NonNull LinearLayout empty, @NonNull AppCompatEditText feedUrlEditText,
      @NonNull ListView list, @NonNull AppCompatEditText passwordEditText,
      @NonNull CheckBoxTintAccentColor passwordProtectedFeedCheckBox,
      @NonNull AppCompatEditText usernameEditText,
      @NonNull LinearLayout usernamePasswordContainer) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.button1 = button1;
    this.empty = empty;
    this.feedUrlEditText = feedUrlEditText;
    this.list = list;
    this.passwordEditText = passwordEditText;
    this.passwordProtectedFeedCheckBox = passwordProtectedFeedCheckBox;
    this.usernameEditText = usernameEditText;
    this.usernamePasswordContainer = usernamePasswordContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returned typed as RelativeLayout, the same object bind cast from its argument.
    return rootView;
  }

  @NonNull
  public static FragmentSubscribeSubscribeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscribeSubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; attaching happens through addView below. parent is passed
    // only so that layout params fit that container.
    View root = inflater.inflate(R.layout.fragment_subscribe_subscribe, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, otherwise this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscribeSubscribeBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported after the block.
    int id;
    missingId: {
      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.button1;
      ButtonFlatTintAccentColor button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      // empty and list come from the platform's android.R rather than the app's R, so the layout
      // must declare them with the @android:id/ prefix.
      id = android.R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.feed_url_edit_text;
      AppCompatEditText feedUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (feedUrlEditText == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.password_edit_text;
      AppCompatEditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.password_protected_feed_check_box;
      // The lookup is generic and the cast to CheckBoxTintAccentColor happens on assignment. A
      // different view class under this ID throws ClassCastException instead of reaching the
      // missing-view error.
      CheckBoxTintAccentColor passwordProtectedFeedCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (passwordProtectedFeedCheckBox == null) {
        break missingId;
      }

      id = R.id.username_edit_text;
      AppCompatEditText usernameEditText = ViewBindings.findChildViewById(rootView, id);
      if (usernameEditText == null) {
        break missingId;
      }

      id = R.id.username_password_container;
      LinearLayout usernamePasswordContainer = ViewBindings.findChildViewById(rootView, id);
      if (usernamePasswordContainer == null) {
        break missingId;
      }

      // Reached only after all nine lookups returned non-null. The cast assumes the root is a
      // RelativeLayout.
      return new FragmentSubscribeSubscribeBinding((RelativeLayout) rootView, bannerContainer,
          button1, empty, feedUrlEditText, list, passwordEditText, passwordProtectedFeedCheckBox,
          usernameEditText, usernamePasswordContainer);
    }
    // If feed_url_edit_text is absent after banner_container, button1 and empty were found, id
    // holds feed_url_edit_text. The message names that ID, and list, password_edit_text and the
    // later IDs are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
