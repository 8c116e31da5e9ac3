/*
 * Binds the kus_item_chat_attachment layout: two image views, a FrameLayout and a text view under
 * a LinearLayout root. The inflate overloads create the layout and pass it to bind. bind resolves
 * the four ids in order and throws a NullPointerException naming the first missing one. On success
 * it builds the instance through the private constructor.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

public final class KusItemChatAttachmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageAttachment;

  @NonNull
  public final FrameLayout imageAttachmentLayout;

  @NonNull
  public final ImageView ivAttachmentType;

  @NonNull
  public final TextView tvAttachmentName;

  private KusItemChatAttachmentBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageAttachment, @NonNull FrameLayout imageAttachmentLayout,
      @NonNull ImageView ivAttachmentType, @NonNull TextView tvAttachmentName) {
    this.rootView = rootView;
    this.imageAttachment = imageAttachment;
    this.imageAttachmentLayout = imageAttachmentLayout;
    this.ivAttachmentType = ivAttachmentType;
    this.tvAttachmentName = tvAttachmentName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemChatAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemChatAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so root stays the LinearLayout that bind casts. A true attachToParent with
    // a null parent throws from addView.
    View root = inflater.inflate(R.layout.kus_item_chat_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemChatAttachmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    // Example: if only tv_attachment_name is absent, the first three lookups succeed, the break
    // fires with id = R.id.tv_attachment_name, and the message ends with
    // package:id/tv_attachment_name.
    missingId: {
      id = R.id.image_attachment;
      ImageView imageAttachment = rootView.findViewById(id);
      if (imageAttachment == null) {
        break missingId;
      }

      // The resource id is spelled imageAttachmentLayout, as written, so the layout must declare
      // exactly that name for this lookup to succeed.
      id = R.id.imageAttachmentLayout;
      FrameLayout imageAttachmentLayout = rootView.findViewById(id);
      if (imageAttachmentLayout == null) {
        break missingId;
      }

      id = R.id.iv_attachment_type;
      ImageView ivAttachmentType = rootView.findViewById(id);
      if (ivAttachmentType == null) {
        break missingId;
      }

      id = R.id.tv_attachment_name;
      TextView tvAttachmentName = rootView.findViewById(id);
      if (tvAttachmentName == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new KusItemChatAttachmentBinding((LinearLayout) rootView, imageAttachment,
          imageAttachmentLayout, ivAttachmentType, tvAttachmentName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
