/*
 * Binds the kus_bottomsheet_satisfaction_confirmation layout, rooted at a ConstraintLayout, to
 * typed fields for a button, an image view and a text view. The inflate overloads inflate the
 * layout and delegate to bind, which can also be called directly on a root inflated elsewhere.
 * bind looks up each child by id in order and throws a NullPointerException with the resource name
 * of the first id it cannot find. The returned object only holds the references it found; it does
 * not change the views.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusBottomsheetSatisfactionConfirmationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button doneButton;

  @NonNull
  public final ImageView successCheck;

  @NonNull
  public final TextView thanksText;

  private KusBottomsheetSatisfactionConfirmationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button doneButton, @NonNull ImageView successCheck, @NonNull TextView thanksText) {
    this.rootView = rootView;
    this.doneButton = doneButton;
    this.successCheck = successCheck;
    this.thanksText = thanksText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusBottomsheetSatisfactionConfirmationBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusBottomsheetSatisfactionConfirmationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the ConstraintLayout root itself, which is what the cast
    // in bind requires.
    View root = inflater.inflate(R.layout.kus_bottomsheet_satisfaction_confirmation, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusBottomsheetSatisfactionConfirmationBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so the error below can name a missing view.
    int id;
    // Any null lookup breaks out of this block, leaving id set to that lookup for the error
    // message.
    missingId: {
      // Lookups run done_button, success_check, thanks_text; the first one missing is the only one
      // reported.
      id = R.id.done_button;
      Button doneButton = rootView.findViewById(id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.success_check;
      ImageView successCheck = rootView.findViewById(id);
      if (successCheck == null) {
        break missingId;
      }

      id = R.id.thanks_text;
      TextView thanksText = rootView.findViewById(id);
      if (thanksText == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; a root of another type throws ClassCastException here
      // instead of the missing-view error.
      return new KusBottomsheetSatisfactionConfirmationBinding((ConstraintLayout) rootView,
          doneButton, successCheck, thanksText);
    }
    // Reached only through a break, so id names the one lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
