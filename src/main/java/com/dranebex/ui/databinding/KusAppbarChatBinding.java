/*
 * Binds the kus_appbar_chat layout, rooted at a Toolbar, to typed fields for a barrier, a title
 * and a waiting text, an avatar, two image views and a collapsed ConstraintLayout. The inflate
 * overloads inflate the layout and hand the root to bind. bind looks up each child in field order
 * and stops at the first id it cannot find, reporting that id's resource name in a
 * NullPointerException. The chatToolbar field is not looked up: it is the root itself, so getRoot
 * and chatToolbar return the same object.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.customviews.KusAvatarView;

public final class KusAppbarChatBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final Barrier btnBarrier;

  @NonNull
  public final ImageView chatMin;

  @NonNull
  public final KusAvatarView chatTeamAvatar;

  @NonNull
  public final TextView chatTitle;

  /**
   * Holds the same instance as rootView; bind fills it from the root cast rather than from a child
   * lookup.
   */
  @NonNull
  public final Toolbar chatToolbar;

  @NonNull
  public final TextView chatWaiting;

  @NonNull
  public final ConstraintLayout collapsedToolbar;

  @NonNull
  public final ImageView endChat;

  private KusAppbarChatBinding(@NonNull Toolbar rootView, @NonNull Barrier btnBarrier,
      @NonNull ImageView chatMin, @NonNull KusAvatarView chatTeamAvatar,
      @NonNull TextView chatTitle, @NonNull Toolbar chatToolbar, @NonNull TextView chatWaiting,
      @NonNull ConstraintLayout collapsedToolbar, @NonNull ImageView endChat) {
    this.rootView = rootView;
    this.btnBarrier = btnBarrier;
    this.chatMin = chatMin;
    this.chatTeamAvatar = chatTeamAvatar;
    this.chatTitle = chatTitle;
    this.chatToolbar = chatToolbar;
    this.chatWaiting = chatWaiting;
    this.collapsedToolbar = collapsedToolbar;
    this.endChat = endChat;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static KusAppbarChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller must add getRoot() to a container
    // itself if needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusAppbarChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated Toolbar, not the parent, is what bind receives.
    View root = inflater.inflate(R.layout.kus_appbar_chat, parent, false);
    // A true attachToParent with a null parent fails at addView, so parent is only optional when
    // not attaching.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusAppbarChatBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so the error below can name a missing view.
    int id;
    // Leaving this block early is the only route to the exception below; a complete set of lookups
    // returns from inside it.
    missingId: {
      // Lookups run in field order and the first null ends the search, so if both chat_min and
      // end_chat are missing, only chat_min is named in the error.
      id = R.id.btn_barrier;
      Barrier btnBarrier = rootView.findViewById(id);
      if (btnBarrier == null) {
        break missingId;
      }

      id = R.id.chat_min;
      ImageView chatMin = rootView.findViewById(id);
      if (chatMin == null) {
        break missingId;
      }

      id = R.id.chat_teamAvatar;
      KusAvatarView chatTeamAvatar = rootView.findViewById(id);
      if (chatTeamAvatar == null) {
        break missingId;
      }

      id = R.id.chat_title;
      TextView chatTitle = rootView.findViewById(id);
      if (chatTitle == null) {
        break missingId;
      }

      // No null check is needed because this is the root itself; a root that is not a Toolbar
      // fails here with ClassCastException rather than the missing-view error.
      Toolbar chatToolbar = (Toolbar) rootView;

      id = R.id.chat_waiting;
      TextView chatWaiting = rootView.findViewById(id);
      if (chatWaiting == null) {
        break missingId;
      }

      id = R.id.collapsed_toolbar;
      ConstraintLayout collapsedToolbar = rootView.findViewById(id);
      if (collapsedToolbar == null) {
        break missingId;
      }

      id = R.id.end_chat;
      ImageView endChat = rootView.findViewById(id);
      if (endChat == null) {
        break missingId;
      }

      return new KusAppbarChatBinding((Toolbar) rootView, btnBarrier, chatMin, chatTeamAvatar,
          chatTitle, chatToolbar, chatWaiting, collapsedToolbar, endChat);
    }
    // Reached only through a break, so id is the one lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
