/*
 * Binds the home page layout, a CoordinatorLayout root holding a bottom navigation bar and a
 * ViewPager2. inflate builds the tree from R.layout.kus_fragment_homepage and passes its root to
 * bind. bind finds both children by ID, kus_bottom_navigation_view first and viewpager second, and
 * throws if either is missing.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dranebex.ui.R;

public final class KusFragmentHomepageBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomNavigationView kusBottomNavigationView;

  @NonNull
  public final ViewPager2 viewpager;

  private KusFragmentHomepageBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView kusBottomNavigationView, @NonNull ViewPager2 viewpager) {
    this.rootView = rootView;
    this.kusBottomNavigationView = kusBottomNavigationView;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusFragmentHomepageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusFragmentHomepageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. With attachToParent true, parent must be
    // non-null for the addView below.
    View root = inflater.inflate(R.layout.kus_fragment_homepage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusFragmentHomepageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so leaving this block on a null result reports that lookup's
    // view. For example, a layout without the pager yields a message naming viewpager.
    missingId: {
      id = R.id.kus_bottom_navigation_view;
      BottomNavigationView kusBottomNavigationView = rootView.findViewById(id);
      if (kusBottomNavigationView == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager2 viewpager = rootView.findViewById(id);
      if (viewpager == null) {
        break missingId;
      }

      // The cast requires the root view to be a CoordinatorLayout; any other root type throws
      // ClassCastException here.
      return new KusFragmentHomepageBinding((CoordinatorLayout) rootView, kusBottomNavigationView,
          viewpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
