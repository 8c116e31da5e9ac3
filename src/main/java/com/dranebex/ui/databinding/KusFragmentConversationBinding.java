/*
 * Binds the conversation list screen, whose CoordinatorLayout root exists in several layout
 * variants. Most children are required and are checked in order, and the first missing one is
 * reported through a NullPointerException. landscapeToolbar, min, motionToolbar and title are
 * looked up but may be null, so those fields carry @Nullable and callers must test them before
 * use. Three included sub-layouts (emptyChatView, noNetworkView and offlineBanner), plus the
 * optional motionToolbar, are exposed as nested bindings created through their classes' bind
 * methods. inflate creates the tree and delegates to bind.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.dranebex.ui.R;

public final class KusFragmentConversationBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbarLayout;

  @NonNull
  public final LinearLayout bottomView;

  @NonNull
  public final Button btnNewConversation;

  /**
   * Always the same object as the root returned by getRoot(), since bind assigns rootView itself
   * instead of searching for a child.
   */
  @NonNull
  public final CoordinatorLayout conversationListLayout;

  @NonNull
  public final SwipeRefreshLayout conversationListSwipeRefresh;

  @NonNull
  public final FrameLayout conversationOfflineBanner;

  @NonNull
  public final KusViewEmptyChatHistoryBinding emptyChatView;

  @NonNull
  public final AppCompatImageView dranebexWatermark;

  /**
   * Null whenever the inflated layout variant lacks this view. The same holds for min,
   * motionToolbar and title.
   */
  @Nullable
  public final Toolbar landscapeToolbar;

  @Nullable
  public final ImageView min;

  @Nullable
  public final KusAppbarConversationBinding motionToolbar;

  @NonNull
  public final KusViewNoNetworkBinding noNetworkView;

  @NonNull
  public final KusViewOfflineBannerBinding offlineBanner;

  @NonNull
  public final RecyclerView rvConversation;

  @Nullable
  public final TextView title;

  private KusFragmentConversationBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbarLayout, @NonNull LinearLayout bottomView,
      @NonNull Button btnNewConversation, @NonNull CoordinatorLayout conversationListLayout,
      @NonNull SwipeRefreshLayout conversationListSwipeRefresh,
      @NonNull FrameLayout conversationOfflineBanner,
      @NonNull KusViewEmptyChatHistoryBinding emptyChatView,
      @NonNull AppCompatImageView dranebexWatermark, @Nullable Toolbar landscapeToolbar,
      @Nullable ImageView min, @Nullable KusAppbarConversationBinding motionToolbar,
      @NonNull KusViewNoNetworkBinding noNetworkView,
      @NonNull KusViewOfflineBannerBinding offlineBanner, @NonNull RecyclerView rvConversation,
      @Nullable TextView title) {
    this.rootView = rootView;
    this.appbarLayout = appbarLayout;
    this.bottomView = bottomView;
    this.btnNewConversation = btnNewConversation;
    this.conversationListLayout = conversationListLayout;
    this.conversationListSwipeRefresh = conversationListSwipeRefresh;
    this.conversationOfflineBanner = conversationOfflineBanner;
    this.emptyChatView = emptyChatView;
    this.dranebexWatermark = dranebexWatermark;
    this.landscapeToolbar = landscapeToolbar;
    this.min = min;
    this.motionToolbar = motionToolbar;
    this.noNetworkView = noNetworkView;
    this.offlineBanner = offlineBanner;
    this.rvConversation = rvConversation;
    this.title = title;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusFragmentConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusFragmentConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; only the explicit addView does. Passing attachToParent
    // true with a null parent therefore throws.
    View root = inflater.inflate(R.layout.kus_fragment_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusFragmentConversationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.appbarLayout;
      AppBarLayout appbarLayout = rootView.findViewById(id);
      if (appbarLayout == null) {
        break missingId;
      }

      id = R.id.bottom_view;
      LinearLayout bottomView = rootView.findViewById(id);
      if (bottomView == null) {
        break missingId;
      }

      id = R.id.btn_new_conversation;
      Button btnNewConversation = rootView.findViewById(id);
      if (btnNewConversation == null) {
        break missingId;
      }

      // There is no lookup here: the root itself serves as the list layout. This field cannot be
      // missing, and id is not updated for it.
      CoordinatorLayout conversationListLayout = (CoordinatorLayout) rootView;

      id = R.id.conversationListSwipeRefresh;
      SwipeRefreshLayout conversationListSwipeRefresh = rootView.findViewById(id);
      if (conversationListSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.conversation_offline_banner;
      FrameLayout conversationOfflineBanner = rootView.findViewById(id);
      if (conversationOfflineBanner == null) {
        break missingId;
      }

      id = R.id.empty_chat_view;
      View emptyChatView = rootView.findViewById(id);
      if (emptyChatView == null) {
        break missingId;
      }
      KusViewEmptyChatHistoryBinding binding_emptyChatView = KusViewEmptyChatHistoryBinding.bind(emptyChatView);

      id = R.id.dranebex_watermark;
      AppCompatImageView dranebexWatermark = rootView.findViewById(id);
      if (dranebexWatermark == null) {
        break missingId;
      }

      // Optional views: present only in some layout variants.
      id = R.id.landscapeToolbar;
      // id is still reassigned before each optional lookup, but none of them break out, so a null
      // result is kept rather than reported. The next required lookup overwrites id.
      Toolbar landscapeToolbar = rootView.findViewById(id);

      id = R.id.min;
      ImageView min = rootView.findViewById(id);

      id = R.id.motionToolbar;
      KusAppbarConversationBinding motionToolbar;
      View motionToolbar_ = rootView.findViewById(id);
      // The nested binding is created only when the view exists. Otherwise the field stays null
      // instead of bind being called on null.
      if (motionToolbar_ == null) {
        motionToolbar = null;
      } else {
        motionToolbar = KusAppbarConversationBinding.bind(motionToolbar_);
      }

      // Required again: from here on, a missing view breaks out, and the id assigned on this line
      // is what the error message reports.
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

      id = R.id.rv_conversation;
      RecyclerView rvConversation = rootView.findViewById(id);
      if (rvConversation == null) {
        break missingId;
      }

      id = R.id.title;
      // title is the last lookup and is optional, so its ID never reaches the error path. If every
      // required view was found, construction follows whatever these four optional lookups
      // returned.
      TextView title = rootView.findViewById(id);

      // Sixteen views and bindings are passed in. The root and conversationListLayout are the same
      // CoordinatorLayout, and four of the arguments may be null.
      return new KusFragmentConversationBinding((CoordinatorLayout) rootView, appbarLayout,
          bottomView, btnNewConversation, conversationListLayout, conversationListSwipeRefresh,
          conversationOfflineBanner, binding_emptyChatView, dranebexWatermark, landscapeToolbar, min,
          motionToolbar, binding_noNetworkView, binding_offlineBanner, rvConversation, title);
    }
    // Example: with bottom_view absent, the block exits right after id was set to
    // R.id.bottom_view. That view's name appears in the message, and none of the later views are
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
