/*
 * Binds the kus_item_kb_deflect layout, a ConstraintLayout holding an avatar, two guidelines, an
 * article RecyclerView, a LinearLayout and two TextViews, to one holder with a final field for
 * each. bind looks up the views one at a time in a fixed order and stops at the first one that is
 * absent. The inflate overloads only add layout inflation, with optional attachment, in front of
 * bind. Because every required view is checked before the constructor runs, code holding an
 * instance can use each field without a null check.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.customviews.KusAvatarView;

public final class KusItemKbDeflectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final KusAvatarView agentAvatar;

  @NonNull
  public final Guideline chatEndGuideline;

  @NonNull
  public final Guideline chatStartGuideline;

  @NonNull
  public final RecyclerView rvArticles;

  @NonNull
  public final TextView tvFollowup;

  @NonNull
  public final LinearLayout tvKbArticles;

  @NonNull
  public final TextView tvMessage;

  private KusItemKbDeflectBinding(@NonNull ConstraintLayout rootView,
      @NonNull KusAvatarView agentAvatar, @NonNull Guideline chatEndGuideline,
      @NonNull Guideline chatStartGuideline, @NonNull RecyclerView rvArticles,
      @NonNull TextView tvFollowup, @NonNull LinearLayout tvKbArticles,
      @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.agentAvatar = agentAvatar;
    this.chatEndGuideline = chatEndGuideline;
    this.chatStartGuideline = chatStartGuideline;
    this.rvArticles = rvArticles;
    this.tvFollowup = tvFollowup;
    this.tvKbArticles = tvKbArticles;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemKbDeflectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemKbDeflectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached during inflation, so the attachToParent branch below is the only
    // place it joins parent, and it cannot be added twice.
    View root = inflater.inflate(R.layout.kus_item_kb_deflect, parent, false);
    // attachToParent true with a null parent would call addView on null, so a parent is required
    // in that case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemKbDeflectBinding bind(@NonNull View rootView) {
    // Breaks out to the error path at the first missing view.
    int id;
    missingId: {
      // The lookup order decides which id the error reports. For example, if both
      // chat_end_guideline and tv_message are absent, the exception names chat_end_guideline, and
      // the lookups after it never run.
      id = R.id.agent_avatar;
      KusAvatarView agentAvatar = rootView.findViewById(id);
      if (agentAvatar == null) {
        break missingId;
      }

      id = R.id.chat_end_guideline;
      Guideline chatEndGuideline = rootView.findViewById(id);
      if (chatEndGuideline == null) {
        break missingId;
      }

      id = R.id.chat_start_guideline;
      Guideline chatStartGuideline = rootView.findViewById(id);
      if (chatStartGuideline == null) {
        break missingId;
      }

      id = R.id.rv_articles;
      RecyclerView rvArticles = rootView.findViewById(id);
      if (rvArticles == null) {
        break missingId;
      }

      id = R.id.tv_followup;
      TextView tvFollowup = rootView.findViewById(id);
      if (tvFollowup == null) {
        break missingId;
      }

      id = R.id.tv_kb_articles;
      // This id resolves to a LinearLayout, not a TextView, so the layout must declare a
      // LinearLayout under tv_kb_articles.
      LinearLayout tvKbArticles = rootView.findViewById(id);
      if (tvKbArticles == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = rootView.findViewById(id);
      if (tvMessage == null) {
        break missingId;
      }

      // The constructor is reached only after all seven lookups succeed. The cast requires the
      // layout root to be a ConstraintLayout.
      return new KusItemKbDeflectBinding((ConstraintLayout) rootView, agentAvatar, chatEndGuideline,
          chatStartGuideline, rvArticles, tvFollowup, tvKbArticles, tvMessage);
    }
    // id still holds the last id assigned before the break, which is the id of the view that was
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
