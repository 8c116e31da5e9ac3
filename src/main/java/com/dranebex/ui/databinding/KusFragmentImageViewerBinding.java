/*
 * Binds the image viewer layout: a RelativeLayout root with a ViewPager2 for images, a close icon
 * and a header text view. Get an instance from inflate, which inflates
 * R.layout.kus_fragment_image_viewer and calls bind, or call bind on an existing root. bind checks
 * image_viewpager, ivClose and tvHeader in that order and throws naming the first one that is
 * absent.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.dranebex.ui.R;

public final class KusFragmentImageViewerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewPager2 imageViewpager;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvHeader;

  private KusFragmentImageViewerBinding(@NonNull RelativeLayout rootView,
      @NonNull ViewPager2 imageViewpager, @NonNull ImageView ivClose, @NonNull TextView tvHeader) {
    this.rootView = rootView;
    this.imageViewpager = imageViewpager;
    this.ivClose = ivClose;
    this.tvHeader = tvHeader;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusFragmentImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusFragmentImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the root. It is added to parent only by the
    // explicit call below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.kus_fragment_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusFragmentImageViewerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each branch leaves id pointing at the lookup that failed. The code after the block converts
    // that id to a resource name for the error message.
    missingId: {
      id = R.id.image_viewpager;
      ViewPager2 imageViewpager = rootView.findViewById(id);
      if (imageViewpager == null) {
        break missingId;
      }

      id = R.id.ivClose;
      ImageView ivClose = rootView.findViewById(id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tvHeader;
      TextView tvHeader = rootView.findViewById(id);
      if (tvHeader == null) {
        break missingId;
      }

      // Reached only if all three views exist. The root must be a RelativeLayout for the cast to
      // succeed.
      return new KusFragmentImageViewerBinding((RelativeLayout) rootView, imageViewpager, ivClose,
          tvHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
