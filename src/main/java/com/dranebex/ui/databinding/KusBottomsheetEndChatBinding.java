/*
 * Binds the kus_bottomsheet_end_chat layout, rooted at a ConstraintLayout, to typed fields for a
 * divider, a title, two buttons and the root itself. The inflate overloads inflate the layout and
 * delegate to bind. bind looks up each child by id in order and throws a NullPointerException
 * naming the first id it cannot find. The root is exposed both through getRoot and through the
 * public endChatBottomsheet field.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusBottomsheetEndChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bottomSheetDivider;

  @NonNull
  public final TextView bottomSheetTitle;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button endChat;

  /**
   * Same instance as rootView; bind assigns it from the root cast, not from a lookup.
   */
  @NonNull
  public final ConstraintLayout endChatBottomsheet;

  private KusBottomsheetEndChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull View bottomSheetDivider, @NonNull TextView bottomSheetTitle, @NonNull Button cancel,
      @NonNull Button endChat, @NonNull ConstraintLayout endChatBottomsheet) {
    this.rootView = rootView;
    this.bottomSheetDivider = bottomSheetDivider;
    this.bottomSheetTitle = bottomSheetTitle;
    this.cancel = cancel;
    this.endChat = endChat;
    this.endChatBottomsheet = endChatBottomsheet;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusBottomsheetEndChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusBottomsheetEndChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the ConstraintLayout root, which bind casts to fill both
    // rootView and endChatBottomsheet.
    View root = inflater.inflate(R.layout.kus_bottomsheet_end_chat, parent, false);
    // A true attachToParent needs a non-null parent because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusBottomsheetEndChatBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so the error below can name a missing view.
    int id;
    // Each failed lookup breaks out of this block with id naming it; only a complete set reaches
    // the constructor.
    missingId: {
      // The divider is found as a plain View, so any view type with this id satisfies the check.
      id = R.id.bottomSheetDivider;
      View bottomSheetDivider = rootView.findViewById(id);
      if (bottomSheetDivider == null) {
        break missingId;
      }

      id = R.id.bottomSheetTitle;
      TextView bottomSheetTitle = rootView.findViewById(id);
      if (bottomSheetTitle == null) {
        break missingId;
      }

      id = R.id.cancel;
      Button cancel = rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.endChat;
      Button endChat = rootView.findViewById(id);
      if (endChat == null) {
        break missingId;
      }

      // Cast, not looked up: a root of another type throws ClassCastException after all four
      // children were found, not the missing-view error.
      ConstraintLayout endChatBottomsheet = (ConstraintLayout) rootView;

      return new KusBottomsheetEndChatBinding((ConstraintLayout) rootView, bottomSheetDivider,
          bottomSheetTitle, cancel, endChat, endChatBottomsheet);
    }
    // Reached only by a break, so the name is that of the first child found missing in lookup
    // order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
