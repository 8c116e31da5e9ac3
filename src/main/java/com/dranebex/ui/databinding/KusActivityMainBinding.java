/*
 * Binds the kus_activity_main layout, whose root is a CoordinatorLayout, to typed references for
 * its bottom navigation view and its fragment container. Callers either inflate the layout with
 * one of the inflate overloads or pass an already inflated root to bind. Both paths end in bind,
 * which looks up each required child by id and throws as soon as one is absent. The returned
 * object holds fixed references, so it is only meaningful while that view tree is in use.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dranebex.ui.R;

public final class KusActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomNavigationView kusBottomNavigationView;

  @NonNull
  public final FragmentContainerView navHostFragmentContainer;

  private KusActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView kusBottomNavigationView,
      @NonNull FragmentContainerView navHostFragmentContainer) {
    this.rootView = rootView;
    this.kusBottomNavigationView = kusBottomNavigationView;
    this.navHostFragmentContainer = navHostFragmentContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the returned View the layout root rather than the
    // parent, so bind sees the right tree; attaching is done by hand below.
    View root = inflater.inflate(R.layout.kus_activity_main, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusActivityMainBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so the error below can name a missing view.
    int id;
    // A null lookup breaks out of this labeled block, skips the constructor and falls through to
    // the error with id still holding the failed lookup.
    missingId: {
      id = R.id.kus_bottom_navigation_view;
      BottomNavigationView kusBottomNavigationView = rootView.findViewById(id);
      if (kusBottomNavigationView == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment_container;
      FragmentContainerView navHostFragmentContainer = rootView.findViewById(id);
      if (navHostFragmentContainer == null) {
        break missingId;
      }

      // The cast requires the layout root to be a CoordinatorLayout; any other root type throws
      // ClassCastException here instead of the missing-view error.
      return new KusActivityMainBinding((CoordinatorLayout) rootView, kusBottomNavigationView,
          navHostFragmentContainer);
    }
    // getResourceName turns the numeric id into its package:type/name form, for example a name
    // ending in id/nav_host_fragment_container when the second lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
