/*
 * Binds the kus_item_other_chat_message layout to a holder for a chat row with an avatar, message
 * and timestamp text, ConstraintLayout helpers, and an attachment area. The attachment area is a
 * nested layout, so bind wraps it in its own KusItemChatAttachmentBinding and exposes that binding
 * as a field, not as a raw View. Lookups run in a fixed order and stop at the first missing id,
 * and the constructor runs only when every lookup has succeeded.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.customviews.KusAvatarView;

public final class KusItemOtherChatMessageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final KusAvatarView agentAvatar;

  /**
   * This field holds the binding of the included attachment layout, not the view itself. Its root
   * and child views are reached through that binding.
   */
  @NonNull
  public final KusItemChatAttachmentBinding attachmentLayout;

  @NonNull
  public final Barrier chatBarrier;

  @NonNull
  public final Guideline chatEndGuideline;

  @NonNull
  public final Guideline chatStartGuideline;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTimestamp;

  private KusItemOtherChatMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull KusAvatarView agentAvatar, @NonNull KusItemChatAttachmentBinding attachmentLayout,
      @NonNull Barrier chatBarrier, @NonNull Guideline chatEndGuideline,
      @NonNull Guideline chatStartGuideline, @NonNull TextView tvMessage,
      @NonNull TextView tvTimestamp) {
    this.rootView = rootView;
    this.agentAvatar = agentAvatar;
    this.attachmentLayout = attachmentLayout;
    this.chatBarrier = chatBarrier;
    this.chatEndGuideline = chatEndGuideline;
    this.chatStartGuideline = chatStartGuideline;
    this.tvMessage = tvMessage;
    this.tvTimestamp = tvTimestamp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemOtherChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemOtherChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the root. The branch below adds it to parent only when
    // attachToParent is true, and in that case parent must not be null.
    View root = inflater.inflate(R.layout.kus_item_other_chat_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemOtherChatMessageBinding bind(@NonNull View rootView) {
    // Breaks out to the error path at the first missing view.
    int id;
    missingId: {
      id = R.id.agent_avatar;
      KusAvatarView agentAvatar = rootView.findViewById(id);
      if (agentAvatar == null) {
        break missingId;
      }

      // The attachment root is first found as a plain View so that its absence can be reported
      // with this class's own missing-id message before the nested binding is built.
      id = R.id.attachmentLayout;
      View attachmentLayout = rootView.findViewById(id);
      if (attachmentLayout == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups. Anything it throws therefore surfaces
      // ahead of a missing chat_barrier or later view, and the nested binding is created and then
      // discarded if a later lookup fails.
      KusItemChatAttachmentBinding binding_attachmentLayout = KusItemChatAttachmentBinding.bind(attachmentLayout);

      // The lookups after the nested binding follow the same pattern. For example, if only
      // tv_timestamp is missing, every earlier lookup and the nested bind succeed, then the block
      // breaks with id set to R.id.tv_timestamp.
      id = R.id.chat_barrier;
      Barrier chatBarrier = rootView.findViewById(id);
      if (chatBarrier == null) {
        break missingId;
      }

      id = R.id.chat_end_guideline;
      Guideline chatEndGuideline = rootView.findViewById(id);
      if (chatEndGuideline == null) {
        break missingId;
      }

      id = R.id.chat_start_guideline;
      Guideline chatStartGuideline = rootView.findViewById(id);
      if (chatStartGuideline == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = rootView.findViewById(id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tv_timestamp;
      TextView tvTimestamp = rootView.findViewById(id);
      if (tvTimestamp == null) {
        break missingId;
      }

      // The nested binding goes into the constructor in place of the raw attachment view. The root
      // must be a ConstraintLayout for the cast to succeed.
      return new KusItemOtherChatMessageBinding((ConstraintLayout) rootView, agentAvatar,
          binding_attachmentLayout, chatBarrier, chatEndGuideline, chatStartGuideline, tvMessage,
          tvTimestamp);
    }
    // id still holds the id assigned just before the failed lookup, so the message names that view
    // and no other.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
