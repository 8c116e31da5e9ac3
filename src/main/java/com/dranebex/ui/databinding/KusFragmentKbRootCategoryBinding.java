/*
 * Keeps typed references to the views of the kus_fragment_kb_root_category layout so callers can
 * reach them without repeated lookups. Both inflate overloads inflate the layout and pass its root
 * to bind. bind resolves each id under that root, wraps the included sub-layouts in their own
 * binding objects, and builds the instance through the private constructor. Six views are
 * required, and bind throws if any of them is absent. searchToolbar and toolbar are optional and
 * may be null.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.dranebex.ui.R;

public final class KusFragmentKbRootCategoryBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final KusViewEmptyKbBinding emptySearchView;

  @NonNull
  public final AppCompatImageView dranebexWatermark;

  @NonNull
  public final KusViewNoNetworkBinding noNetworkView;

  @NonNull
  public final KusViewOfflineBannerBinding offlineBanner;

  @NonNull
  public final RecyclerView rvKbCategories;

  /**
   * Null when no view with id search_toolbar exists under the root, so callers must check it
   * before use.
   */
  @Nullable
  public final KusAppbarKbBinding searchToolbar;

  /**
   * Optional in the same way as searchToolbar: null when no toolbar id is found under the root.
   */
  @Nullable
  public final Toolbar toolbar;

  private KusFragmentKbRootCategoryBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull KusViewEmptyKbBinding emptySearchView,
      @NonNull AppCompatImageView dranebexWatermark,
      @NonNull KusViewNoNetworkBinding noNetworkView,
      @NonNull KusViewOfflineBannerBinding offlineBanner,
      @NonNull RecyclerView rvKbCategories, @Nullable KusAppbarKbBinding searchToolbar,
      @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.emptySearchView = emptySearchView;
    this.dranebexWatermark = dranebexWatermark;
    this.noNetworkView = noNetworkView;
    this.offlineBanner = offlineBanner;
    this.rvKbCategories = rvKbCategories;
    this.searchToolbar = searchToolbar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusFragmentKbRootCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusFragmentKbRootCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false still lets it supply layout params, and it makes
    // inflate return the layout's own root rather than the parent, which bind needs for its cast.
    // Attaching is then done by hand, so parent must be non-null whenever attachToParent is true,
    // or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.kus_fragment_kb_root_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusFragmentKbRootCategoryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    // Each id is stored before its lookup, so a break leaves id naming the absent view. The only
    // normal exit from the block is the return at its end, so the code after the block runs only
    // on failure.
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
      // The found view is the root of an included layout. Its own bind resolves that layout's
      // views and can throw if one of them is missing.
      KusViewEmptyKbBinding binding_emptySearchView = KusViewEmptyKbBinding.bind(emptySearchView);

      id = R.id.dranebex_watermark;
      AppCompatImageView dranebexWatermark = rootView.findViewById(id);
      if (dranebexWatermark == null) {
        break missingId;
      }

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

      id = R.id.rv_kb_categories;
      RecyclerView rvKbCategories = rootView.findViewById(id);
      if (rvKbCategories == null) {
        break missingId;
      }

      // Looked up without assigning id, so a missing search toolbar never reaches the error path.
      // Its binding is built only when the view exists.
      View searchToolbar = rootView.findViewById(R.id.search_toolbar);
      KusAppbarKbBinding binding_searchToolbar;
      if (searchToolbar != null) {
        binding_searchToolbar = KusAppbarKbBinding.bind(searchToolbar);
      } else {
        binding_searchToolbar = null;
      }

      Toolbar toolbar = rootView.findViewById(R.id.toolbar);

      // The cast assumes the layout root is a CoordinatorLayout, and any other root type fails
      // here with a ClassCastException.
      return new KusFragmentKbRootCategoryBinding((CoordinatorLayout) rootView, appbar,
          binding_emptySearchView, dranebexWatermark, binding_noNetworkView,
          binding_offlineBanner, rvKbCategories, binding_searchToolbar, toolbar);
    }
    // Example: if offline_banner is absent, the four lookups before it succeed, the break fires
    // with id = R.id.offline_banner, and getResourceName turns that into a
    // package:id/offline_banner name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
