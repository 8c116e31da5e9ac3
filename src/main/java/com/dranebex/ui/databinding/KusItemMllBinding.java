/*
 * Binds the kus_item_mll layout, a LinearLayout with a right-hand AppCompatImageView and a title
 * TextView, to a typed holder. The inflate overloads inflate the layout and hand the root to bind,
 * which checks both views before building the instance.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusItemMllBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView rightIcon;

  @NonNull
  public final TextView title;

  private KusItemMllBinding(@NonNull LinearLayout rootView, @NonNull AppCompatImageView rightIcon,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.rightIcon = rightIcon;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemMllBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemMllBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching gives the root parent-aware layout params.
    // Attaching only through the flag below keeps it from being added twice.
    View root = inflater.inflate(R.layout.kus_item_mll, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemMllBinding bind(@NonNull View rootView) {
    // Breaks out to the error path at the first missing view.
    int id;
    missingId: {
      // right_icon is checked before title, so if both are missing the exception names right_icon.
      id = R.id.right_icon;
      AppCompatImageView rightIcon = rootView.findViewById(id);
      if (rightIcon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root must be a LinearLayout. A root of another type throws ClassCastException even
      // though both child lookups succeeded.
      return new KusItemMllBinding((LinearLayout) rootView, rightIcon, title);
    }
    // Here id is whichever id failed, and getResourceName turns it into its package:type/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
