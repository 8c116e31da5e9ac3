/*
 * Binds a knowledge-base category row from the kus_item_kb_category layout: a ConstraintLayout
 * root with an icon, a chevron icon, title and description text views, and start and end
 * guidelines. Both inflate overloads inflate the layout and pass the root to bind. bind finds each
 * view by id and passes them to the private constructor. The views, ids and order of lookups match
 * KusItemKbArticleBinding, yet the two classes are separate types and one cannot stand in for the
 * other.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusItemKbCategoryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView chevronIcon;

  @NonNull
  public final TextView description;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final Guideline kbEndGuideline;

  @NonNull
  public final Guideline kbStartGuideline;

  @NonNull
  public final TextView title;

  private KusItemKbCategoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView chevronIcon, @NonNull TextView description,
      @NonNull AppCompatImageView icon, @NonNull Guideline kbEndGuideline,
      @NonNull Guideline kbStartGuideline, @NonNull TextView title) {
    this.rootView = rootView;
    this.chevronIcon = chevronIcon;
    this.description = description;
    this.icon = icon;
    this.kbEndGuideline = kbEndGuideline;
    this.kbStartGuideline = kbStartGuideline;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemKbCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemKbCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so that the category root is the returned view, with LayoutParams from
    // the parent when one is given. A true attachToParent requires a non-null parent, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.kus_item_kb_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemKbCategoryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.chevron_icon;
      AppCompatImageView chevronIcon = (AppCompatImageView) rootView.findViewById(id);
      if (chevronIcon == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = (TextView) rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.icon;
      AppCompatImageView icon = (AppCompatImageView) rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.kb_end_guideline;
      Guideline kbEndGuideline = (Guideline) rootView.findViewById(id);
      if (kbEndGuideline == null) {
        break missingId;
      }

      id = R.id.kb_start_guideline;
      Guideline kbStartGuideline = (Guideline) rootView.findViewById(id);
      if (kbStartGuideline == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after every child was found.
      return new KusItemKbCategoryBinding((ConstraintLayout) rootView, chevronIcon, description,
          icon, kbEndGuideline, kbStartGuideline, title);
    }
    // Reports the failed id by its resource name; a missing chevron, for example, gives a name
    // ending in id/chevron_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
