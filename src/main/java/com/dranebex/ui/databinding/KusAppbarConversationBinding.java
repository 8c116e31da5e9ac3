/*
 * Binds the kus_appbar_conversation layout, whose root is a KusCollapsibleToolbar, to typed fields
 * for a greeting, a title, a waiting text, a team avatar and an image view. The inflate overloads
 * inflate the layout and pass the root to bind. bind resolves each child by id in order and throws
 * a NullPointerException naming the first id it cannot find. The root appears twice, as rootView
 * behind getRoot and as the public motionLayout field.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.customviews.KusAvatarView;
import com.dranebex.ui.ui.customviews.KusCollapsibleToolbar;

public final class KusAppbarConversationBinding implements ViewBinding {
  @NonNull
  private final KusCollapsibleToolbar rootView;

  @NonNull
  public final TextView greeting;

  @NonNull
  public final ImageView min;

  /**
   * Holds the same instance as rootView, filled from the root cast in bind without a lookup.
   */
  @NonNull
  public final KusCollapsibleToolbar motionLayout;

  @NonNull
  public final KusAvatarView teamAvatar;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView waiting;

  private KusAppbarConversationBinding(@NonNull KusCollapsibleToolbar rootView,
      @NonNull TextView greeting, @NonNull ImageView min,
      @NonNull KusCollapsibleToolbar motionLayout, @NonNull KusAvatarView teamAvatar,
      @NonNull TextView title, @NonNull TextView waiting) {
    this.rootView = rootView;
    this.greeting = greeting;
    this.min = min;
    this.motionLayout = motionLayout;
    this.teamAvatar = teamAvatar;
    this.title = title;
    this.waiting = waiting;
  }

  @Override
  @NonNull
  public KusCollapsibleToolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static KusAppbarConversationBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root is returned detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusAppbarConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the inflated KusCollapsibleToolbar as the returned view, which bind
    // then casts.
    View root = inflater.inflate(R.layout.kus_appbar_conversation, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusAppbarConversationBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so the error below can name a missing view.
    int id;
    // Any break from this block carries the failing id to the code after it; only a full set of
    // found views reaches the constructor.
    missingId: {
      id = R.id.greeting;
      TextView greeting = rootView.findViewById(id);
      if (greeting == null) {
        break missingId;
      }

      id = R.id.min;
      ImageView min = rootView.findViewById(id);
      if (min == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root of another type throws
      // ClassCastException here, after greeting and min have already been found.
      KusCollapsibleToolbar motionLayout = (KusCollapsibleToolbar) rootView;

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

      id = R.id.waiting;
      TextView waiting = rootView.findViewById(id);
      if (waiting == null) {
        break missingId;
      }

      return new KusAppbarConversationBinding((KusCollapsibleToolbar) rootView, greeting, min,
          motionLayout, teamAvatar, title, waiting);
    }
    // Converts the failing id into its full resource name, for example one ending in id/teamAvatar
    // when the avatar lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
