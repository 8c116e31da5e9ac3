/*
 * Wraps the chat disabled layout, whose LinearLayout root holds one required text view for the
 * unavailable greeting message. Inflation always passes through bind, which throws a
 * NullPointerException naming unavailable_greeting_message when that child is absent.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusViewChatDisabledBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView unavailableGreetingMessage;

  private KusViewChatDisabledBinding(@NonNull LinearLayout rootView,
      @NonNull TextView unavailableGreetingMessage) {
    this.rootView = rootView;
    this.unavailableGreetingMessage = unavailableGreetingMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusViewChatDisabledBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without parent layout params and left detached, so the
    // caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusViewChatDisabledBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.kus_view_chat_disabled, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusViewChatDisabledBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Only one lookup exists, so this id is the only value the failure path can ever report.
      id = R.id.unavailable_greeting_message;
      TextView unavailableGreetingMessage = rootView.findViewById(id);
      if (unavailableGreetingMessage == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, which getRoot then returns with
      // that type.
      return new KusViewChatDisabledBinding((LinearLayout) rootView, unavailableGreetingMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
