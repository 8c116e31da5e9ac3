/*
 * Binds the layout shown when chat is unavailable: a CoordinatorLayout root with a toolbar and two
 * included sub-layouts, one for the disabled state and one for no network. Each sub-layout is
 * wrapped in its own binding class. bind resolves chat_disabled, then no_network_view, then
 * toolbar, building each nested binding right after its root view is found. It throws
 * NullPointerException naming the first ID that is not present. inflate inflates
 * R.layout.kus_fragment_disabled and defers to bind.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusFragmentDisabledBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * A nested binding, not a View; the included layout's children are reached through it.
   */
  @NonNull
  public final KusViewChatDisabledBinding chatDisabled;

  @NonNull
  public final KusViewNoNetworkBinding noNetworkView;

  @NonNull
  public final Toolbar toolbar;

  private KusFragmentDisabledBinding(@NonNull CoordinatorLayout rootView,
      @NonNull KusViewChatDisabledBinding chatDisabled,
      @NonNull KusViewNoNetworkBinding noNetworkView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.chatDisabled = chatDisabled;
    this.noNetworkView = noNetworkView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusFragmentDisabledBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusFragmentDisabledBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached, so parent only informs its layout parameters. Attaching, when
    // asked for, happens through addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.kus_fragment_disabled, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusFragmentDisabledBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.chat_disabled;
      View chatDisabled = rootView.findViewById(id);
      if (chatDisabled == null) {
        break missingId;
      }
      // The nested binding is built before no_network_view and toolbar are checked, so it exists
      // even if this method then throws.
      KusViewChatDisabledBinding binding_chatDisabled = KusViewChatDisabledBinding.bind(chatDisabled);

      id = R.id.no_network_view;
      View noNetworkView = rootView.findViewById(id);
      if (noNetworkView == null) {
        break missingId;
      }
      KusViewNoNetworkBinding binding_noNetworkView = KusViewNoNetworkBinding.bind(noNetworkView);

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // All three children were found. The cast requires the layout root to be a
      // CoordinatorLayout.
      return new KusFragmentDisabledBinding((CoordinatorLayout) rootView, binding_chatDisabled,
          binding_noNetworkView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
