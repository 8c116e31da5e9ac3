/*
 * Binds the kus_item_chat_ended layout: a guideline, two plain views and a message text view in a
 * ConstraintLayout root. The inflate overloads create the layout and call bind, which checks the
 * four ids in order. A missing view causes a NullPointerException that names it; otherwise bind
 * returns a binding whose fields are all non-null.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusItemChatEndedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline chatEndImageGuideline;

  @NonNull
  public final View leftLine;

  @NonNull
  public final View rightLine;

  @NonNull
  public final TextView tvChatEndedMessage;

  private KusItemChatEndedBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline chatEndImageGuideline, @NonNull View leftLine, @NonNull View rightLine,
      @NonNull TextView tvChatEndedMessage) {
    this.rootView = rootView;
    this.chatEndImageGuideline = chatEndImageGuideline;
    this.leftLine = leftLine;
    this.rightLine = rightLine;
    this.tvChatEndedMessage = tvChatEndedMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemChatEndedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemChatEndedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params only, so root remains the layout's ConstraintLayout.
    // Attaching happens afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.kus_item_chat_ended, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemChatEndedBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    // Example: if left_line and right_line are both missing, only left_line is reported, because
    // the break at the first failure skips every later lookup.
    missingId: {
      id = R.id.chat_end_image_guideline;
      Guideline chatEndImageGuideline = rootView.findViewById(id);
      if (chatEndImageGuideline == null) {
        break missingId;
      }

      id = R.id.left_line;
      // Typed as a plain View, so any widget with the left_line id satisfies this lookup.
      View leftLine = rootView.findViewById(id);
      if (leftLine == null) {
        break missingId;
      }

      id = R.id.right_line;
      View rightLine = rootView.findViewById(id);
      if (rightLine == null) {
        break missingId;
      }

      id = R.id.tv_chat_ended_message;
      TextView tvChatEndedMessage = rootView.findViewById(id);
      if (tvChatEndedMessage == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed. The cast still fails if the root is not a
      // ConstraintLayout.
      return new KusItemChatEndedBinding((ConstraintLayout) rootView, chatEndImageGuideline,
          leftLine, rightLine, tvChatEndedMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
