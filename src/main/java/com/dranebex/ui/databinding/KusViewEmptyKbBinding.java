/*
 * Wraps the empty Kb layout, a LinearLayout root with a required title text view and a required
 * description text view. Inflation flows into bind, which checks empty_description first and
 * empty_title second. The binding is created only when both exist.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusViewEmptyKbBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both text views are final and set once in the constructor. The binding holds references only
   * and never changes their text.
   */
  @NonNull
  public final TextView emptyDescription;

  @NonNull
  public final TextView emptyTitle;

  private KusViewEmptyKbBinding(@NonNull LinearLayout rootView,
      @NonNull TextView emptyDescription, @NonNull TextView emptyTitle) {
    this.rootView = rootView;
    this.emptyDescription = emptyDescription;
    this.emptyTitle = emptyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusViewEmptyKbBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusViewEmptyKbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent for layout params, then added to it only when
    // attachToParent is true. A null parent combined with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.kus_view_empty_kb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusViewEmptyKbBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.empty_description;
      TextView emptyDescription = rootView.findViewById(id);
      if (emptyDescription == null) {
        break missingId;
      }

      id = R.id.empty_title;
      TextView emptyTitle = rootView.findViewById(id);
      if (emptyTitle == null) {
        break missingId;
      }

      return new KusViewEmptyKbBinding((LinearLayout) rootView, emptyDescription, emptyTitle);
    }
    // If both children are absent, the message names empty_description, because that lookup runs
    // first and breaks out immediately.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
