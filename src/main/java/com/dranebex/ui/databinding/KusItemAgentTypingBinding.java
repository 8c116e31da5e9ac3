/*
 * Binds the views of the kus_item_agent_typing layout: a guideline, a KusDotIndicator and a
 * KusAvatarView inside a ConstraintLayout root. The inflate overloads create the layout and hand
 * it to bind. bind resolves the three ids in order and throws on the first absent one, so all
 * fields are non-null after a successful call.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.customviews.KusAvatarView;
import com.dranebex.ui.ui.customviews.KusDotIndicator;

public final class KusItemAgentTypingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline chatStartGuideline;

  @NonNull
  public final KusDotIndicator dotIndicator;

  @NonNull
  public final KusAvatarView kusTypingAvatar;

  private KusItemAgentTypingBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline chatStartGuideline, @NonNull KusDotIndicator dotIndicator,
      @NonNull KusAvatarView kusTypingAvatar) {
    this.rootView = rootView;
    this.chatStartGuideline = chatStartGuideline;
    this.dotIndicator = dotIndicator;
    this.kusTypingAvatar = kusTypingAvatar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemAgentTypingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemAgentTypingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false gives the item its layout params without
    // attaching it. If attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.kus_item_agent_typing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemAgentTypingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    // Example: if dot_indicator is missing, the guideline lookup succeeds, id becomes
    // R.id.dot_indicator, and the thrown message names that view. kus_typing_avatar is never
    // looked up.
    missingId: {
      id = R.id.chat_start_guideline;
      Guideline chatStartGuideline = rootView.findViewById(id);
      if (chatStartGuideline == null) {
        break missingId;
      }

      id = R.id.dot_indicator;
      KusDotIndicator dotIndicator = rootView.findViewById(id);
      if (dotIndicator == null) {
        break missingId;
      }

      id = R.id.kus_typing_avatar;
      KusAvatarView kusTypingAvatar = rootView.findViewById(id);
      if (kusTypingAvatar == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws after all three lookups have
      // succeeded.
      return new KusItemAgentTypingBinding((ConstraintLayout) rootView, chatStartGuideline,
          dotIndicator, kusTypingAvatar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
