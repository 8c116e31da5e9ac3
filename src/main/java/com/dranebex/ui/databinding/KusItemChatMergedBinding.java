/*
 * Holds typed references to the views of the kus_item_chat_merged layout: a barrier, a guideline,
 * a button, two plain line views and a message text, all under a ConstraintLayout root. Both
 * inflate overloads inflate the layout and pass its root to bind. bind looks up each view by id
 * and hands them to the private constructor, so every instance is built inside bind. The fields
 * are final and set once, and the binding keeps no other state.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusItemChatMergedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final Button btnOpenConversation;

  @NonNull
  public final Guideline chatEndImageGuideline;

  @NonNull
  public final View leftLine;

  @NonNull
  public final View rightLine;

  @NonNull
  public final TextView tvChatMergedMessage;

  private KusItemChatMergedBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
      @NonNull Button btnOpenConversation, @NonNull Guideline chatEndImageGuideline,
      @NonNull View leftLine, @NonNull View rightLine, @NonNull TextView tvChatMergedMessage) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.btnOpenConversation = btnOpenConversation;
    this.chatEndImageGuideline = chatEndImageGuideline;
    this.leftLine = leftLine;
    this.rightLine = rightLine;
    this.tvChatMergedMessage = tvChatMergedMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout_ attributes have no container to be resolved
   * against; use the three-argument overload when the row's parent is known.
   */
  @NonNull
  public static KusItemChatMergedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemChatMergedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false so that the inflater returns the item root rather
    // than the parent. Passing the parent still lets its LayoutParams be built from the root's
    // layout_ attributes. Attaching is then done by hand, so a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.kus_item_chat_merged, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemChatMergedBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.barrier;
      Barrier barrier = (Barrier) rootView.findViewById(id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.btn_open_conversation;
      Button btnOpenConversation = (Button) rootView.findViewById(id);
      if (btnOpenConversation == null) {
        break missingId;
      }

      id = R.id.chat_end_image_guideline;
      Guideline chatEndImageGuideline = (Guideline) rootView.findViewById(id);
      if (chatEndImageGuideline == null) {
        break missingId;
      }

      id = R.id.left_line;
      View leftLine = rootView.findViewById(id);
      if (leftLine == null) {
        break missingId;
      }

      id = R.id.right_line;
      View rightLine = rootView.findViewById(id);
      if (rightLine == null) {
        break missingId;
      }

      id = R.id.tv_chat_merged_message;
      TextView tvChatMergedMessage = (TextView) rootView.findViewById(id);
      if (tvChatMergedMessage == null) {
        break missingId;
      }

      // The root itself is cast to ConstraintLayout, so a root of any other type fails here even
      // after all children were found.
      return new KusItemChatMergedBinding((ConstraintLayout) rootView, barrier, btnOpenConversation,
          chatEndImageGuideline, leftLine, rightLine, tvChatMergedMessage);
    }
    // getResourceName turns the int id back into its package:type/name form, so a missing barrier
    // is reported by a name ending in id/barrier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
