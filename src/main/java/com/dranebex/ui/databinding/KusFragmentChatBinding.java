/*
 * Binds the chat screen layout rooted at a ConstraintLayout: the message list, a swipe-refresh
 * container, a KusChatInputView, an app bar layout, the new-conversation button and its frame, an
 * offline image, a watermark image view and a barrier. Two fields are nested bindings rather than
 * plain views; chatAppBar and offlineBanner are built by calling those classes' bind on the
 * included sub-layouts' root views. inflate produces the view tree and delegates to bind. bind
 * walks the IDs in declaration order and throws NullPointerException naming the first one that is
 * absent, so a returned instance has every field non-null.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.dranebex.ui.R;
import com.dranebex.ui.ui.chat.input.KusChatInputView;

public final class KusFragmentChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final Button btnNewConversation;

  /**
   * A nested binding for the included app bar layout rather than a View; reach its child views
   * through this object.
   */
  @NonNull
  public final KusAppbarChatBinding chatAppBar;

  @NonNull
  public final SwipeRefreshLayout chatSwiperefresh;

  @NonNull
  public final KusChatInputView inputView;

  @NonNull
  public final AppBarLayout kusChatAppBarLayout;

  @NonNull
  public final AppCompatImageView dranebexWatermark;

  @NonNull
  public final FrameLayout newConversationBtnLayout;

  /**
   * Like chatAppBar, this is a nested binding, whose root is the view with ID offline_banner.
   */
  @NonNull
  public final KusViewOfflineBannerBinding offlineBanner;

  @NonNull
  public final ImageView offlineImage;

  @NonNull
  public final RecyclerView rvChat;

  private KusFragmentChatBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
      @NonNull Button btnNewConversation, @NonNull KusAppbarChatBinding chatAppBar,
      @NonNull SwipeRefreshLayout chatSwiperefresh, @NonNull KusChatInputView inputView,
      @NonNull AppBarLayout kusChatAppBarLayout, @NonNull AppCompatImageView dranebexWatermark,
      @NonNull FrameLayout newConversationBtnLayout,
      @NonNull KusViewOfflineBannerBinding offlineBanner, @NonNull ImageView offlineImage,
      @NonNull RecyclerView rvChat) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.btnNewConversation = btnNewConversation;
    this.chatAppBar = chatAppBar;
    this.chatSwiperefresh = chatSwiperefresh;
    this.inputView = inputView;
    this.kusChatAppBarLayout = kusChatAppBarLayout;
    this.dranebexWatermark = dranebexWatermark;
    this.newConversationBtnLayout = newConversationBtnLayout;
    this.offlineBanner = offlineBanner;
    this.offlineImage = offlineImage;
    this.rvChat = rvChat;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusFragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusFragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching, so layout parameters come from parent. It is added
    // explicitly only when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.kus_fragment_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusFragmentChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the ID being searched. Breaking out of this block skips the constructor and
    // lands on the error path with id still naming the missing view.
    missingId: {
      id = R.id.barrier;
      Barrier barrier = rootView.findViewById(id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.btn_new_conversation;
      Button btnNewConversation = rootView.findViewById(id);
      if (btnNewConversation == null) {
        break missingId;
      }

      id = R.id.chat_app_bar;
      // Looked up as a plain View because only its presence is checked here. Its children are
      // resolved by KusAppbarChatBinding.bind, not by this method.
      View chatAppBar = rootView.findViewById(id);
      if (chatAppBar == null) {
        break missingId;
      }
      KusAppbarChatBinding binding_chatAppBar = KusAppbarChatBinding.bind(chatAppBar);

      id = R.id.chat_swiperefresh;
      SwipeRefreshLayout chatSwiperefresh = rootView.findViewById(id);
      if (chatSwiperefresh == null) {
        break missingId;
      }

      id = R.id.input_view;
      KusChatInputView inputView = rootView.findViewById(id);
      if (inputView == null) {
        break missingId;
      }

      id = R.id.kus_chat_app_bar_layout;
      AppBarLayout kusChatAppBarLayout = rootView.findViewById(id);
      if (kusChatAppBarLayout == null) {
        break missingId;
      }

      id = R.id.dranebex_watermark;
      AppCompatImageView dranebexWatermark = rootView.findViewById(id);
      if (dranebexWatermark == null) {
        break missingId;
      }

      id = R.id.new_conversation_btn_layout;
      FrameLayout newConversationBtnLayout = rootView.findViewById(id);
      if (newConversationBtnLayout == null) {
        break missingId;
      }

      id = R.id.offline_banner;
      View offlineBanner = rootView.findViewById(id);
      if (offlineBanner == null) {
        break missingId;
      }
      // The banner binding is built right after its presence check, before offline_image and
      // rv_chat are checked. It is therefore created even when a later lookup fails.
      KusViewOfflineBannerBinding binding_offlineBanner = KusViewOfflineBannerBinding.bind(offlineBanner);

      id = R.id.offline_image;
      ImageView offlineImage = rootView.findViewById(id);
      if (offlineImage == null) {
        break missingId;
      }

      id = R.id.rv_chat;
      RecyclerView rvChat = rootView.findViewById(id);
      if (rvChat == null) {
        break missingId;
      }

      // All eleven children were found. The root cast assumes the layout's root element is a
      // ConstraintLayout.
      return new KusFragmentChatBinding((ConstraintLayout) rootView, barrier, btnNewConversation,
          binding_chatAppBar, chatSwiperefresh, inputView, kusChatAppBarLayout, dranebexWatermark,
          newConversationBtnLayout, binding_offlineBanner, offlineImage, rvChat);
    }
    // Example: if R.id.input_view is absent, id was set to it just before the failed lookup. The
    // message names input_view even though the barrier, button, app bar and swipe-refresh were
    // already found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
