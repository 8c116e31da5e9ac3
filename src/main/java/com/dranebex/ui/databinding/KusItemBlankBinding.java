/*
 * Binds the kus_item_blank layout, whose root view is its only bound view. bind performs no
 * lookups; it stores the given view as both the root and endMargin.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusItemBlankBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View endMargin;

  private KusItemBlankBinding(@NonNull View rootView, @NonNull View endMargin) {
    this.rootView = rootView;
    this.endMargin = endMargin;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemBlankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemBlankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.kus_item_blank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemBlankBinding bind(@NonNull View rootView) {
    // With no findViewById call to fail on a null root, this explicit check is the only thing that
    // rejects null input.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // endMargin is the root itself, so both fields refer to the same view object.
    View endMargin = rootView;

    return new KusItemBlankBinding(rootView, endMargin);
  }
}
