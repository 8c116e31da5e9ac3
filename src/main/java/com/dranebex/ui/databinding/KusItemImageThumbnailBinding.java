/*
 * Binds the kus_item_image_thumbnail layout: a CoordinatorLayout root with an attachment image and
 * a remove-image icon. Both inflate overloads inflate the layout and pass the root to bind. bind
 * finds both images by id and builds the binding only when both are present. The references are
 * kept in final fields.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusItemImageThumbnailBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView ivAttachment;

  @NonNull
  public final ImageView ivRemoveImage;

  private KusItemImageThumbnailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView ivAttachment, @NonNull ImageView ivRemoveImage) {
    this.rootView = rootView;
    this.ivAttachment = ivAttachment;
    this.ivRemoveImage = ivRemoveImage;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemImageThumbnailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemImageThumbnailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the returned view is the thumbnail root; the parent,
    // if any, supplies LayoutParams. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.kus_item_image_thumbnail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemImageThumbnailBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.ivAttachment;
      ImageView ivAttachment = (ImageView) rootView.findViewById(id);
      if (ivAttachment == null) {
        break missingId;
      }

      id = R.id.ivRemoveImage;
      ImageView ivRemoveImage = (ImageView) rootView.findViewById(id);
      if (ivRemoveImage == null) {
        break missingId;
      }

      // The root is cast to CoordinatorLayout only after both lookups succeed.
      return new KusItemImageThumbnailBinding((CoordinatorLayout) rootView, ivAttachment,
          ivRemoveImage);
    }
    // Turns the failed id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
