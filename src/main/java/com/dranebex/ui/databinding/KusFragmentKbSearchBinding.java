/*
 * Binds the views of the kus_fragment_kb_search layout to typed final fields, with a LinearLayout
 * as the root. The inflate overloads create the layout and delegate to bind. bind looks up all
 * seven views by id, wraps the three included sub-layouts in their own bindings, and passes
 * everything to the private constructor. Every view here is required, so a successful bind never
 * leaves a field null.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.dranebex.ui.R;

public final class KusFragmentKbSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final KusViewEmptyKbBinding emptySearchView;

  @NonNull
  public final KusViewNoNetworkBinding noNetworkView;

  @NonNull
  public final KusViewOfflineBannerBinding offlineBanner;

  @NonNull
  public final RecyclerView rvSearchArticles;

  @NonNull
  public final SearchView searchBar;

  @NonNull
  public final Toolbar toolbar;

  private KusFragmentKbSearchBinding(@NonNull LinearLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull KusViewEmptyKbBinding emptySearchView,
      @NonNull KusViewNoNetworkBinding noNetworkView,
      @NonNull KusViewOfflineBannerBinding offlineBanner,
      @NonNull RecyclerView rvSearchArticles, @NonNull SearchView searchBar,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.emptySearchView = emptySearchView;
    this.noNetworkView = noNetworkView;
    this.offlineBanner = offlineBanner;
    this.rvSearchArticles = rvSearchArticles;
    this.searchBar = searchBar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusFragmentKbSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusFragmentKbSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps root as the layout's own LinearLayout while still taking layout
    // params from parent. The manual addView then requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.kus_fragment_kb_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusFragmentKbSearchBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    // Example: with appbar present but empty_search_view missing, the second lookup returns null,
    // id already equals R.id.empty_search_view, and the exception names that view. Nothing after
    // it is looked up.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = rootView.findViewById(id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.empty_search_view;
      View emptySearchView = rootView.findViewById(id);
      if (emptySearchView == null) {
        break missingId;
      }
      // The included view is handed to its own binding class, which runs its own required-view
      // checks and may throw before this bind finishes.
      KusViewEmptyKbBinding binding_emptySearchView = KusViewEmptyKbBinding.bind(emptySearchView);

      id = R.id.no_network_view;
      View noNetworkView = rootView.findViewById(id);
      if (noNetworkView == null) {
        break missingId;
      }
      KusViewNoNetworkBinding binding_noNetworkView = KusViewNoNetworkBinding.bind(noNetworkView);

      id = R.id.offline_banner;
      View offlineBanner = rootView.findViewById(id);
      if (offlineBanner == null) {
        break missingId;
      }
      KusViewOfflineBannerBinding binding_offlineBanner = KusViewOfflineBannerBinding.bind(offlineBanner);

      id = R.id.rv_search_articles;
      RecyclerView rvSearchArticles = rootView.findViewById(id);
      if (rvSearchArticles == null) {
        break missingId;
      }

      id = R.id.search_bar;
      SearchView searchBar = rootView.findViewById(id);
      if (searchBar == null) {
        break missingId;
      }

      // toolbar is required here, so a layout without it fails bind instead of yielding a null
      // field.
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws a ClassCastException after all
      // the lookups have already succeeded.
      return new KusFragmentKbSearchBinding((LinearLayout) rootView, appbar, binding_emptySearchView,
          binding_noNetworkView, binding_offlineBanner, rvSearchArticles, searchBar, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
