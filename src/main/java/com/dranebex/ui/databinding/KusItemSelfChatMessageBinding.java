/*
 * Wraps the self chat message item layout, holding typed references to its root ConstraintLayout
 * and eight required children so callers avoid repeated lookups. Both inflate overloads end in
 * bind, which finds each child by id in a fixed order and builds the instance only when all of
 * them are present. A missing id aborts with a NullPointerException naming that id. The root must
 * be a ConstraintLayout, or the cast in bind fails.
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

public final class KusItemSelfChatMessageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Binding for the included attachment subtree, built from the view found under attachmentLayout
   * rather than held as a plain view reference.
   */
  @NonNull
  public final KusItemChatAttachmentBinding attachmentLayout;

  @NonNull
  public final Barrier chatBarrier;

  @NonNull
  public final Guideline chatStartGuideline;

  @NonNull
  public final Barrier endBarrier;

  @NonNull
  public final View endMargin;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTimestamp;

  private KusItemSelfChatMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull KusItemChatAttachmentBinding attachmentLayout, @NonNull Barrier chatBarrier,
      @NonNull Guideline chatStartGuideline, @NonNull Barrier endBarrier, @NonNull View endMargin,
      @NonNull TextView tvErrorMessage, @NonNull TextView tvMessage, @NonNull TextView tvTimestamp) {
    this.rootView = rootView;
    this.attachmentLayout = attachmentLayout;
    this.chatBarrier = chatBarrier;
    this.chatStartGuideline = chatStartGuideline;
    this.endBarrier = endBarrier;
    this.endMargin = endMargin;
    this.tvErrorMessage = tvErrorMessage;
    this.tvMessage = tvMessage;
    this.tvTimestamp = tvTimestamp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemSelfChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemSelfChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params for the root. Attaching
    // is left to the explicit addView below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.kus_item_self_chat_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemSelfChatMessageBinding bind(@NonNull View rootView) {
    // Holds the id being looked up. When a check breaks out of the block, it still names the
    // missing view, which the code after the block reports.
    int id;
    missingId: {
      id = R.id.attachmentLayout;
      View attachmentLayout = rootView.findViewById(id);
      if (attachmentLayout == null) {
        break missingId;
      }
      // The attachment view is wrapped as soon as it is found, before any of the remaining seven
      // ids are checked.
      KusItemChatAttachmentBinding binding_attachmentLayout = KusItemChatAttachmentBinding.bind(attachmentLayout);

      id = R.id.chat_barrier;
      Barrier chatBarrier = rootView.findViewById(id);
      if (chatBarrier == null) {
        break missingId;
      }

      id = R.id.chat_start_guideline;
      Guideline chatStartGuideline = rootView.findViewById(id);
      if (chatStartGuideline == null) {
        break missingId;
      }

      id = R.id.end_barrier;
      Barrier endBarrier = rootView.findViewById(id);
      if (endBarrier == null) {
        break missingId;
      }

      id = R.id.end_margin;
      View endMargin = rootView.findViewById(id);
      if (endMargin == null) {
        break missingId;
      }

      id = R.id.tv_error_message;
      TextView tvErrorMessage = rootView.findViewById(id);
      if (tvErrorMessage == null) {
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

      return new KusItemSelfChatMessageBinding((ConstraintLayout) rootView, binding_attachmentLayout,
          chatBarrier, chatStartGuideline, endBarrier, endMargin, tvErrorMessage, tvMessage,
          tvTimestamp);
    }
    // Reached only through a break. For example, if tv_message is absent, id still holds
    // R.id.tv_message and the message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
