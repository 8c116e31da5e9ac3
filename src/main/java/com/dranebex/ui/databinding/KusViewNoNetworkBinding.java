/*
 * Wraps the no network error layout: a LinearLayout root holding an error title, an error
 * description and a retry button. inflate produces the root and passes it to bind, which looks up
 * error_description, error_title and retry_conversation in that order. The first absent child
 * stops the lookup and becomes the id named in the thrown NullPointerException.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusViewNoNetworkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorDescription;

  @NonNull
  public final TextView errorTitle;

  /**
   * Only the button reference is held. This class sets no click handling on it.
   */
  @NonNull
  public final Button retryConversation;

  private KusViewNoNetworkBinding(@NonNull LinearLayout rootView,
      @NonNull TextView errorDescription, @NonNull TextView errorTitle,
      @NonNull Button retryConversation) {
    this.rootView = rootView;
    this.errorDescription = errorDescription;
    this.errorTitle = errorTitle;
    this.retryConversation = retryConversation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusViewNoNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusViewNoNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout root, not the parent, because
    // bind must receive the root.
    View root = inflater.inflate(R.layout.kus_view_no_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusViewNoNetworkBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.error_description;
      TextView errorDescription = rootView.findViewById(id);
      if (errorDescription == null) {
        break missingId;
      }

      id = R.id.error_title;
      TextView errorTitle = rootView.findViewById(id);
      if (errorTitle == null) {
        break missingId;
      }

      id = R.id.retry_conversation;
      Button retryConversation = rootView.findViewById(id);
      if (retryConversation == null) {
        break missingId;
      }

      return new KusViewNoNetworkBinding((LinearLayout) rootView, errorDescription, errorTitle,
          retryConversation);
    }
    // getResourceName turns the saved int id into its full resource name. For example, when only
    // the retry button is missing, it gives the package, type and entry for retry_conversation.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
