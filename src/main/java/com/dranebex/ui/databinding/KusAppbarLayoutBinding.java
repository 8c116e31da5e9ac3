/*
 * Binds the kus_appbar_layout layout, rooted at an AppBarLayout, to a typed reference for its
 * single Toolbar. The inflate overloads inflate the layout and pass the root to bind. bind looks
 * up the toolbar by id and throws a NullPointerException with the id's resource name if it is
 * absent.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.dranebex.ui.R;

public final class KusAppbarLayoutBinding implements ViewBinding {
  @NonNull
  private final AppBarLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  private KusAppbarLayoutBinding(@NonNull AppBarLayout rootView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusAppbarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusAppbarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the AppBarLayout as the returned view so the cast in bind applies
    // to it.
    View root = inflater.inflate(R.layout.kus_appbar_layout, parent, false);
    // parent must be non-null when attaching, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusAppbarLayoutBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so the error below can name a missing view.
    int id;
    // The toolbar lookup is the only check here; a null result breaks out with id set for the
    // message.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be an AppBarLayout; another root type throws ClassCastException rather than
      // the missing-view error.
      return new KusAppbarLayoutBinding((AppBarLayout) rootView, toolbar);
    }
    // Turns the toolbar id into its full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
