/*
 * Binds the kus_bottomsheet_satisfaction_response layout, rooted at a RelativeLayout, to typed
 * fields for an image view, a TextInputLayout, a TextInputEditText, a prompt text and a button.
 * The inflate overloads inflate the layout and pass the root to bind. bind first takes the root as
 * chatSatisfactionFeedbackBottomsheet, then looks up each child by id in order. It throws a
 * NullPointerException naming the first id it cannot find. Both getRoot and the public
 * chatSatisfactionFeedbackBottomsheet field return the same RelativeLayout.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dranebex.ui.R;

public final class KusBottomsheetSatisfactionResponseBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same instance as rootView; bind fills it from the root cast rather than from a lookup.
   */
  @NonNull
  public final RelativeLayout chatSatisfactionFeedbackBottomsheet;

  @NonNull
  public final ImageView close;

  @NonNull
  public final TextInputLayout etTypeMessage;

  @NonNull
  public final TextInputEditText feedback;

  @NonNull
  public final TextView feedbackPrompt;

  @NonNull
  public final Button submit;

  private KusBottomsheetSatisfactionResponseBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout chatSatisfactionFeedbackBottomsheet, @NonNull ImageView close,
      @NonNull TextInputLayout etTypeMessage, @NonNull TextInputEditText feedback,
      @NonNull TextView feedbackPrompt, @NonNull Button submit) {
    this.rootView = rootView;
    this.chatSatisfactionFeedbackBottomsheet = chatSatisfactionFeedbackBottomsheet;
    this.close = close;
    this.etTypeMessage = etTypeMessage;
    this.feedback = feedback;
    this.feedbackPrompt = feedbackPrompt;
    this.submit = submit;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusBottomsheetSatisfactionResponseBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Returns a detached root; callers that need it in a container must add getRoot() themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusBottomsheetSatisfactionResponseBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the RelativeLayout as the returned view, so bind receives the
    // layout root.
    View root = inflater.inflate(R.layout.kus_bottomsheet_satisfaction_response, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusBottomsheetSatisfactionResponseBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so the error below can name a missing view.
    int id;
    // A break can only come after id has been set by a lookup, so the code after this block always
    // has a value to report.
    missingId: {
      // The root is cast before any lookup, so a root of another type throws ClassCastException
      // here before any child is checked.
      RelativeLayout chatSatisfactionFeedbackBottomsheet = (RelativeLayout) rootView;

      id = R.id.close;
      ImageView close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      id = R.id.etTypeMessage;
      TextInputLayout etTypeMessage = rootView.findViewById(id);
      if (etTypeMessage == null) {
        break missingId;
      }

      id = R.id.feedback;
      TextInputEditText feedback = rootView.findViewById(id);
      if (feedback == null) {
        break missingId;
      }

      id = R.id.feedbackPrompt;
      TextView feedbackPrompt = rootView.findViewById(id);
      if (feedbackPrompt == null) {
        break missingId;
      }

      id = R.id.submit;
      Button submit = rootView.findViewById(id);
      if (submit == null) {
        break missingId;
      }

      // The root is cast a second time here; both casts yield the same object.
      return new KusBottomsheetSatisfactionResponseBinding((RelativeLayout) rootView,
          chatSatisfactionFeedbackBottomsheet, close, etTypeMessage, feedback, feedbackPrompt,
          submit);
    }
    // For example, if the feedback lookup fails, the message ends with the resource name
    // id/feedback and feedbackPrompt and submit are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
