/*
 * Binds a conversation row from the kus_item_conversation layout: an avatar view, title, message
 * and timestamp text views, and an unread-count bubble, under a ConstraintLayout root. Both
 * inflate overloads inflate the layout and pass the root to bind. bind finds each child by id and
 * passes them to the private constructor, which stores them in final fields. The class only hands
 * out references and keeps no other state.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.customviews.KusAvatarView;
import com.dranebex.ui.ui.customviews.KusUnreadCountView;

public final class KusItemConversationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final KusAvatarView conversationAvatarView;

  @NonNull
  public final TextView tvConversationMessage;

  @NonNull
  public final TextView tvConversationTitle;

  @NonNull
  public final TextView tvTimestamp;

  @NonNull
  public final KusUnreadCountView unreadCountBubble;

  private KusItemConversationBinding(@NonNull ConstraintLayout rootView,
      @NonNull KusAvatarView conversationAvatarView, @NonNull TextView tvConversationMessage,
      @NonNull TextView tvConversationTitle, @NonNull TextView tvTimestamp,
      @NonNull KusUnreadCountView unreadCountBubble) {
    this.rootView = rootView;
    this.conversationAvatarView = conversationAvatarView;
    this.tvConversationMessage = tvConversationMessage;
    this.tvConversationTitle = tvConversationTitle;
    this.tvTimestamp = tvTimestamp;
    this.unreadCountBubble = unreadCountBubble;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemConversationBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so the root's layout_ attributes are not resolved against any container;
    // the three-argument form is the one to use when the parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes the inflater return the row root itself, which
    // bind needs. The parent, when given, still supplies LayoutParams. attachToParent true
    // requires a non-null parent, because addView is called on it.
    View root = inflater.inflate(R.layout.kus_item_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemConversationBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.conversation_avatar_view;
      KusAvatarView conversationAvatarView = (KusAvatarView) rootView.findViewById(id);
      if (conversationAvatarView == null) {
        break missingId;
      }

      id = R.id.tv_conversation_message;
      TextView tvConversationMessage = (TextView) rootView.findViewById(id);
      if (tvConversationMessage == null) {
        break missingId;
      }

      id = R.id.tv_conversation_title;
      TextView tvConversationTitle = (TextView) rootView.findViewById(id);
      if (tvConversationTitle == null) {
        break missingId;
      }

      id = R.id.tv_timestamp;
      TextView tvTimestamp = (TextView) rootView.findViewById(id);
      if (tvTimestamp == null) {
        break missingId;
      }

      id = R.id.unread_count_bubble;
      KusUnreadCountView unreadCountBubble = (KusUnreadCountView) rootView.findViewById(id);
      if (unreadCountBubble == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout, or this cast fails after every child lookup
      // has passed.
      return new KusItemConversationBinding((ConstraintLayout) rootView, conversationAvatarView,
          tvConversationMessage, tvConversationTitle, tvTimestamp, unreadCountBubble);
    }
    // The id kept from the failed step is turned into its resource name; a missing unread bubble,
    // for example, reports a name ending in id/unread_count_bubble.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
