/*
 * Binds the kus_appbar_kb layout, whose root is a KusCollapsibleToolbar, to typed fields for a
 * search bar, a search button, a team avatar, a title and an image view. Both inflate overloads
 * end in bind, which can also be called directly on a root inflated elsewhere. bind finds each
 * child by id in order and throws a NullPointerException naming the first missing id. The root is
 * exposed both through getRoot and through the public motionLayout field.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.customviews.KusAvatarView;
import com.dranebex.ui.ui.customviews.KusCollapsibleToolbar;

public final class KusAppbarKbBinding implements ViewBinding {
  @NonNull
  private final KusCollapsibleToolbar rootView;

  @NonNull
  public final ImageView min;

  /**
   * Same object as rootView; bind takes it from the root cast instead of searching for a child.
   */
  @NonNull
  public final KusCollapsibleToolbar motionLayout;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final ImageView searchButton;

  @NonNull
  public final KusAvatarView teamAvatar;

  @NonNull
  public final TextView title;

  private KusAppbarKbBinding(@NonNull KusCollapsibleToolbar rootView, @NonNull ImageView min,
      @NonNull KusCollapsibleToolbar motionLayout, @NonNull LinearLayout searchBar,
      @NonNull ImageView searchButton, @NonNull KusAvatarView teamAvatar, @NonNull TextView title) {
    this.rootView = rootView;
    this.min = min;
    this.motionLayout = motionLayout;
    this.searchBar = searchBar;
    this.searchButton = searchButton;
    this.teamAvatar = teamAvatar;
    this.title = title;
  }

  @Override
  @NonNull
  public KusCollapsibleToolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static KusAppbarKbBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root; the caller adds getRoot() to a container if it needs to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusAppbarKbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root itself, which is what bind expects to
    // receive.
    View root = inflater.inflate(R.layout.kus_appbar_kb, parent, false);
    // Attaching by hand requires a non-null parent; addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusAppbarKbBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so the error below can name a missing view.
    int id;
    // A null from any lookup breaks here, leaving id set to that lookup so the message below can
    // name it.
    missingId: {
      id = R.id.min;
      ImageView min = rootView.findViewById(id);
      if (min == null) {
        break missingId;
      }

      // No null check applies because this is the root itself; a root of another type throws
      // ClassCastException instead of the missing-view error.
      KusCollapsibleToolbar motionLayout = (KusCollapsibleToolbar) rootView;

      id = R.id.search_bar;
      LinearLayout searchBar = rootView.findViewById(id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.search_button;
      ImageView searchButton = rootView.findViewById(id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.teamAvatar;
      KusAvatarView teamAvatar = rootView.findViewById(id);
      if (teamAvatar == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new KusAppbarKbBinding((KusCollapsibleToolbar) rootView, min, motionLayout, searchBar,
          searchButton, teamAvatar, title);
    }
    // If search_bar is missing, for example, the message ends with its resource name
    // id/search_bar; later ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
