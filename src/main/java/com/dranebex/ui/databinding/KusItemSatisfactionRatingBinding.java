/*
 * Binds the kus_item_satisfaction_rating layout, a LinearLayout with five ImageViews, to a holder
 * with one field per view, numbered 1 to 5 after their ids. bind looks them up in ascending order
 * and stops at the first missing one. The inflate overloads only inflate, attach if asked, and
 * call bind.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusItemSatisfactionRatingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each of the five rating fields maps to the id with the same number, iv_rating_1 through
   * iv_rating_5, and none of them is null once an instance exists.
   */
  @NonNull
  public final ImageView ivRating1;

  @NonNull
  public final ImageView ivRating2;

  @NonNull
  public final ImageView ivRating3;

  @NonNull
  public final ImageView ivRating4;

  @NonNull
  public final ImageView ivRating5;

  private KusItemSatisfactionRatingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivRating1, @NonNull ImageView ivRating2, @NonNull ImageView ivRating3,
      @NonNull ImageView ivRating4, @NonNull ImageView ivRating5) {
    this.rootView = rootView;
    this.ivRating1 = ivRating1;
    this.ivRating2 = ivRating2;
    this.ivRating3 = ivRating3;
    this.ivRating4 = ivRating4;
    this.ivRating5 = ivRating5;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemSatisfactionRatingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemSatisfactionRatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent for its layout params but not attached. Only the branch
    // below adds it, and only when attachToParent is true, in which case parent must not be null.
    View root = inflater.inflate(R.layout.kus_item_satisfaction_rating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemSatisfactionRatingBinding bind(@NonNull View rootView) {
    // Breaks out to the error path at the first missing view.
    int id;
    missingId: {
      // Because the lookups run from 1 up to 5, a layout missing iv_rating_3 and iv_rating_5 fails
      // at iv_rating_3, and iv_rating_4 and iv_rating_5 are never looked up.
      id = R.id.iv_rating_1;
      ImageView ivRating1 = rootView.findViewById(id);
      if (ivRating1 == null) {
        break missingId;
      }

      id = R.id.iv_rating_2;
      ImageView ivRating2 = rootView.findViewById(id);
      if (ivRating2 == null) {
        break missingId;
      }

      id = R.id.iv_rating_3;
      ImageView ivRating3 = rootView.findViewById(id);
      if (ivRating3 == null) {
        break missingId;
      }

      id = R.id.iv_rating_4;
      ImageView ivRating4 = rootView.findViewById(id);
      if (ivRating4 == null) {
        break missingId;
      }

      id = R.id.iv_rating_5;
      ImageView ivRating5 = rootView.findViewById(id);
      if (ivRating5 == null) {
        break missingId;
      }

      // The constructor receives the five views in the same order as the fields. A root that is
      // not a LinearLayout throws ClassCastException here.
      return new KusItemSatisfactionRatingBinding((LinearLayout) rootView, ivRating1, ivRating2,
          ivRating3, ivRating4, ivRating5);
    }
    // id holds the id of the first rating view that was missing, and getResourceName gives its
    // readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
