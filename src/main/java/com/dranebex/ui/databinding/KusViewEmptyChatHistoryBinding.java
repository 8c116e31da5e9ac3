/*
 * Wraps the empty chat history layout: a LinearLayout root and one required button for creating a
 * conversation. Both inflate overloads finish in bind, which fails with a NullPointerException
 * naming btn_create_conversation if that button is absent.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusViewEmptyChatHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public and final, so callers read the button directly. Nothing in this class sets its listener
   * or its text.
   */
  @NonNull
  public final Button btnCreateConversation;

  private KusViewEmptyChatHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCreateConversation) {
    this.rootView = rootView;
    this.btnCreateConversation = btnCreateConversation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusViewEmptyChatHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusViewEmptyChatHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view manually keeps the return value as the
    // inflated root rather than the parent, which bind needs.
    View root = inflater.inflate(R.layout.kus_view_empty_chat_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusViewEmptyChatHistoryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_create_conversation;
      Button btnCreateConversation = rootView.findViewById(id);
      if (btnCreateConversation == null) {
        break missingId;
      }

      return new KusViewEmptyChatHistoryBinding((LinearLayout) rootView, btnCreateConversation);
    }
    // Only one id is checked, so this always names btn_create_conversation.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
