/*
 * Binds the kus_item_document_thumbnail layout, a RelativeLayout root holding an inner
 * ConstraintLayout, a document-type icon, a remove icon, and name and size text views. Both
 * inflate overloads inflate the layout and pass the root to bind. bind looks up the children by
 * id, but fills rlInputBarDocumentView with the root itself. As a result, rlInputBarDocumentView
 * and getRoot return the same object. Fields are final and set once in the private constructor.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusItemDocumentThumbnailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ConstraintLayout clInputBarDocumentView;

  @NonNull
  public final ImageView ivDocumentType;

  @NonNull
  public final ImageView ivRemoveDocument;

  /**
   * Same object as the root: bind assigns the root view here without a lookup.
   */
  @NonNull
  public final RelativeLayout rlInputBarDocumentView;

  @NonNull
  public final TextView tvDocumentName;

  @NonNull
  public final TextView tvDocumentSize;

  private KusItemDocumentThumbnailBinding(@NonNull RelativeLayout rootView,
      @NonNull ConstraintLayout clInputBarDocumentView, @NonNull ImageView ivDocumentType,
      @NonNull ImageView ivRemoveDocument, @NonNull RelativeLayout rlInputBarDocumentView,
      @NonNull TextView tvDocumentName, @NonNull TextView tvDocumentSize) {
    this.rootView = rootView;
    this.clInputBarDocumentView = clInputBarDocumentView;
    this.ivDocumentType = ivDocumentType;
    this.ivRemoveDocument = ivRemoveDocument;
    this.rlInputBarDocumentView = rlInputBarDocumentView;
    this.tvDocumentName = tvDocumentName;
    this.tvDocumentSize = tvDocumentSize;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemDocumentThumbnailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemDocumentThumbnailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the returned view is the thumbnail root. The parent still
    // supplies LayoutParams. With attachToParent true, the parent must be non-null, since addView
    // is called on it.
    View root = inflater.inflate(R.layout.kus_item_document_thumbnail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemDocumentThumbnailBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.clInputBarDocumentView;
      ConstraintLayout clInputBarDocumentView = (ConstraintLayout) rootView.findViewById(id);
      if (clInputBarDocumentView == null) {
        break missingId;
      }

      id = R.id.ivDocumentType;
      ImageView ivDocumentType = (ImageView) rootView.findViewById(id);
      if (ivDocumentType == null) {
        break missingId;
      }

      id = R.id.ivRemoveDocument;
      ImageView ivRemoveDocument = (ImageView) rootView.findViewById(id);
      if (ivRemoveDocument == null) {
        break missingId;
      }

      // There is no findViewById here, so this step has no missing-id case. A root that is not a
      // RelativeLayout throws ClassCastException at this cast, before the name and size lookups
      // run.
      RelativeLayout rlInputBarDocumentView = (RelativeLayout) rootView;

      id = R.id.tvDocumentName;
      TextView tvDocumentName = (TextView) rootView.findViewById(id);
      if (tvDocumentName == null) {
        break missingId;
      }

      id = R.id.tvDocumentSize;
      TextView tvDocumentSize = (TextView) rootView.findViewById(id);
      if (tvDocumentSize == null) {
        break missingId;
      }

      return new KusItemDocumentThumbnailBinding((RelativeLayout) rootView, clInputBarDocumentView,
          ivDocumentType, ivRemoveDocument, rlInputBarDocumentView, tvDocumentName, tvDocumentSize);
    }
    // Reports the last id tried by its resource name; a missing size text, for example, gives a
    // name ending in id/tvDocumentSize.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
