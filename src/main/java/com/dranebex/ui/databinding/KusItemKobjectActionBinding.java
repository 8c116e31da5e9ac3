/*
 * Binds the kus_item_kobject_action layout, a ConstraintLayout with a title, a description and an
 * image, to a typed holder. Callers inflate through this class or bind an existing root. bind
 * confirms all three views exist before the fields are set.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusItemKobjectActionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView actionDescription;

  @NonNull
  public final ImageView actionImage;

  @NonNull
  public final TextView actionTitle;

  private KusItemKobjectActionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView actionDescription, @NonNull ImageView actionImage,
      @NonNull TextView actionTitle) {
    this.rootView = rootView;
    this.actionDescription = actionDescription;
    this.actionImage = actionImage;
    this.actionTitle = actionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemKobjectActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemKobjectActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here only shapes the root's layout params. Attaching is left to the branch
    // below, so that it happens only when attachToParent asks for it.
    View root = inflater.inflate(R.layout.kus_item_kobject_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemKobjectActionBinding bind(@NonNull View rootView) {
    // Breaks out to the error path at the first missing view.
    int id;
    missingId: {
      // Views are looked up as description, image, then title. If several are missing, the
      // exception names the first in this order, so a layout missing both action_image and
      // action_title reports action_image.
      id = R.id.action_description;
      TextView actionDescription = rootView.findViewById(id);
      if (actionDescription == null) {
        break missingId;
      }

      id = R.id.action_image;
      ImageView actionImage = rootView.findViewById(id);
      if (actionImage == null) {
        break missingId;
      }

      id = R.id.action_title;
      TextView actionTitle = rootView.findViewById(id);
      if (actionTitle == null) {
        break missingId;
      }

      // Before this cast, rootView was used only for findViewById and resource lookup, so a wrong
      // root type shows up here as a ClassCastException.
      return new KusItemKobjectActionBinding((ConstraintLayout) rootView, actionDescription,
          actionImage, actionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix joined with the resource name, for example the prefix
    // followed by a name ending in id/action_title.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
