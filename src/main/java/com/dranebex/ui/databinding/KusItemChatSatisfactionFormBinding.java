/*
 * Binds the kus_item_chat_satisfaction_form layout: an agent avatar, a change-feedback button, two
 * guidelines, a divider, an inner ConstraintLayout, five text views and a nested rating section
 * wrapped in its own KusItemSatisfactionRatingBinding. Both inflate overloads inflate the layout
 * and pass the root to bind. bind resolves each id under the root in a fixed order and builds the
 * binding only when all are present. The nested rating binding is built inside the same bind call.
 * All fields are final and are set once by the private constructor.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.customviews.KusAvatarView;

public final class KusItemChatSatisfactionFormBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final KusAvatarView agentAvatar;

  @NonNull
  public final Button btnChangeFeedback;

  @NonNull
  public final Guideline chatEndGuideline;

  @NonNull
  public final Guideline chatStartGuideline;

  @NonNull
  public final View divider;

  /**
   * Holds a child binding built from the view with id ratingLayout, not the view itself, so the
   * rating widgets are reached through that object's own fields.
   */
  @NonNull
  public final KusItemSatisfactionRatingBinding ratingLayout;

  /**
   * A ConstraintLayout looked up by id under the root; getRoot returns the root, not this view.
   */
  @NonNull
  public final ConstraintLayout satisfactionLayout;

  @NonNull
  public final TextView tvHighLabel;

  @NonNull
  public final TextView tvIntroduction;

  @NonNull
  public final TextView tvLowLabel;

  @NonNull
  public final TextView tvRatingPrompt;

  @NonNull
  public final TextView tvTimestamp;

  private KusItemChatSatisfactionFormBinding(@NonNull ConstraintLayout rootView,
      @NonNull KusAvatarView agentAvatar, @NonNull Button btnChangeFeedback,
      @NonNull Guideline chatEndGuideline, @NonNull Guideline chatStartGuideline,
      @NonNull View divider, @NonNull KusItemSatisfactionRatingBinding ratingLayout,
      @NonNull ConstraintLayout satisfactionLayout, @NonNull TextView tvHighLabel,
      @NonNull TextView tvIntroduction, @NonNull TextView tvLowLabel,
      @NonNull TextView tvRatingPrompt, @NonNull TextView tvTimestamp) {
    this.rootView = rootView;
    this.agentAvatar = agentAvatar;
    this.btnChangeFeedback = btnChangeFeedback;
    this.chatEndGuideline = chatEndGuideline;
    this.chatStartGuideline = chatStartGuideline;
    this.divider = divider;
    this.ratingLayout = ratingLayout;
    this.satisfactionLayout = satisfactionLayout;
    this.tvHighLabel = tvHighLabel;
    this.tvIntroduction = tvIntroduction;
    this.tvLowLabel = tvLowLabel;
    this.tvRatingPrompt = tvRatingPrompt;
    this.tvTimestamp = tvTimestamp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KusItemChatSatisfactionFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KusItemChatSatisfactionFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the returned view is the form's root. The parent, if
    // given, still supplies LayoutParams. A true attachToParent with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.kus_item_chat_satisfaction_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KusItemChatSatisfactionFormBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.agent_avatar;
      KusAvatarView agentAvatar = (KusAvatarView) rootView.findViewById(id);
      if (agentAvatar == null) {
        break missingId;
      }

      id = R.id.btn_change_feedback;
      Button btnChangeFeedback = (Button) rootView.findViewById(id);
      if (btnChangeFeedback == null) {
        break missingId;
      }

      id = R.id.chat_end_guideline;
      Guideline chatEndGuideline = (Guideline) rootView.findViewById(id);
      if (chatEndGuideline == null) {
        break missingId;
      }

      id = R.id.chat_start_guideline;
      Guideline chatStartGuideline = (Guideline) rootView.findViewById(id);
      if (chatStartGuideline == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      // The rating section is first checked for presence like any other view.
      id = R.id.ratingLayout;
      View ratingLayout = rootView.findViewById(id);
      if (ratingLayout == null) {
        break missingId;
      }
      // The view is then handed to the nested binding's bind, which does its own lookups. Any
      // exception from that call is not caught here and leaves this bind unchanged, before
      // satisfaction_layout and the text views are checked.
      KusItemSatisfactionRatingBinding binding_ratingLayout = KusItemSatisfactionRatingBinding.bind(ratingLayout);

      id = R.id.satisfaction_layout;
      ConstraintLayout satisfactionLayout = (ConstraintLayout) rootView.findViewById(id);
      if (satisfactionLayout == null) {
        break missingId;
      }

      id = R.id.tv_high_label;
      TextView tvHighLabel = (TextView) rootView.findViewById(id);
      if (tvHighLabel == null) {
        break missingId;
      }

      id = R.id.tv_introduction;
      TextView tvIntroduction = (TextView) rootView.findViewById(id);
      if (tvIntroduction == null) {
        break missingId;
      }

      id = R.id.tv_low_label;
      TextView tvLowLabel = (TextView) rootView.findViewById(id);
      if (tvLowLabel == null) {
        break missingId;
      }

      id = R.id.tv_rating_prompt;
      TextView tvRatingPrompt = (TextView) rootView.findViewById(id);
      if (tvRatingPrompt == null) {
        break missingId;
      }

      id = R.id.tv_timestamp;
      TextView tvTimestamp = (TextView) rootView.findViewById(id);
      if (tvTimestamp == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout here, after all lookups succeed.
      return new KusItemChatSatisfactionFormBinding((ConstraintLayout) rootView, agentAvatar,
          btnChangeFeedback, chatEndGuideline, chatStartGuideline, divider, binding_ratingLayout,
          satisfactionLayout, tvHighLabel, tvIntroduction, tvLowLabel, tvRatingPrompt, tvTimestamp);
    }
    // Resolves the last id tried to its resource name for the message. For example, a layout
    // lacking the timestamp text reports a name ending in id/tv_timestamp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
