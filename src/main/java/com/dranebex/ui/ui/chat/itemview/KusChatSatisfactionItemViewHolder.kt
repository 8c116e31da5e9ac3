/*
 * Binds one chat satisfaction-survey item: it fills the intro, prompt and scale labels, draws a
 * row of up to five rating icons and wires each icon to report its position. The icons change with
 * the scale type, the number of options and the current rating, and each drawable is looked up by
 * a built name. The change-feedback button, the agent avatar and the timestamp are each shown or
 * removed depending on which fields of the data are present. Instances come only from the
 * companion's from(), since the constructor is private.
 */
package com.dranebex.ui.ui.chat.itemview

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.chat.KusSatisfactionScaleType
import com.dranebex.ui.databinding.KusItemChatSatisfactionFormBinding
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.SatisfactionRatingItemListener
import com.dranebex.ui.utils.extensions.hide
import com.dranebex.ui.utils.extensions.messageTimeStampText
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.helpers.KusFileUtil

internal class KusChatSatisfactionItemViewHolder private constructor(
    val binding: KusItemChatSatisfactionFormBinding
) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(
        data: KusUIChatSatisfaction,
        clickListener: SatisfactionRatingItemListener
    ) {
        binding.apply {
            tvIntroduction.text = data.introduction
            tvRatingPrompt.text = data.ratingPrompt
            tvHighLabel.text = data.scale?.labelHigh
            tvLowLabel.text = data.scale?.labelLow

            when {
                // The button appears only when a follow-up question exists and a rating has been
                // given; a null rating counts as 0, so an unrated survey hides it.
                data.question?.prompt.isNullOrBlank() || (data.rating ?: 0) <= 0 -> {
                    btnChangeFeedback.remove()
                    divider.remove()
                }
                else -> {
                    divider.show()
                    btnChangeFeedback.show()
                    // Listeners are set again on every bind, so a recycled holder reports the data
                    // it now shows, not the data it showed before.
                    btnChangeFeedback.setOnClickListener {
                        clickListener.changeFeedbackClicked(data)
                    }
                }
            }

            setRatingsView(data)
            setRatingsClickListener(clickListener, data)


            when (val user = data.user) {
                null -> {
                    agentAvatar.hide()
                }
                else -> {
                    agentAvatar.show()
                    agentAvatar.setAvatarView(user.displayName, user.avatarUrl)
                }
            }

            data.createdAt?.also { createdAt ->
                tvTimestamp.show()
                tvTimestamp.text = createdAt.messageTimeStampText(itemView.context)
            } ?: run {
                tvTimestamp.remove()
            }
        }
    }

    /**
     * With no scale, it falls back to five emoji options; a null rating becomes 0, which matches
     * no icon, so every icon is grey.
     */
    private fun setRatingsView(data: KusUIChatSatisfaction) {
        val ratingType = data.scale?.type ?: KusSatisfactionScaleType.EMOJI
        val ratingOptions = data.scale?.options ?: 5
        val rating = data.rating ?: 0

        // Only icons 2 to 4 are toggled here, so icons 1 and 5 keep their layout visibility. With
        // 3 options, icons 1, 3 and 5 remain; with 2 options, icons 1 and 5 remain.
        binding.ratingLayout.ivRating3.visibility =
            if (ratingOptions > 2) View.VISIBLE else View.GONE
        binding.ratingLayout.ivRating2.visibility =
            if (ratingOptions > 4) View.VISIBLE else View.GONE
        binding.ratingLayout.ivRating4.visibility =
            if (ratingOptions > 4) View.VISIBLE else View.GONE
        binding.ratingLayout.ivRating1.setImageDrawable(getRatingDrawable(ratingType, 1, rating))
        binding.ratingLayout.ivRating2.setImageDrawable(getRatingDrawable(ratingType, 2, rating))
        binding.ratingLayout.ivRating3.setImageDrawable(getRatingDrawable(ratingType, 3, rating))
        binding.ratingLayout.ivRating4.setImageDrawable(getRatingDrawable(ratingType, 4, rating))
        binding.ratingLayout.ivRating5.setImageDrawable(getRatingDrawable(ratingType, 5, rating))
    }

    /**
     * Clicks pass the icon's fixed position, 1 to 5, whatever the scale size, so with 3 options
     * the visible middle icon reports 3.
     */
    private fun setRatingsClickListener(
        clickListener: SatisfactionRatingItemListener,
        data: KusUIChatSatisfaction
    ) {
        binding.ratingLayout.ivRating1.setOnClickListener {
            clickListener.onRatingClicked(1, data)
        }
        binding.ratingLayout.ivRating2.setOnClickListener {
            clickListener.onRatingClicked(2, data)
        }
        binding.ratingLayout.ivRating3.setOnClickListener {
            clickListener.onRatingClicked(3, data)
        }
        binding.ratingLayout.ivRating4.setOnClickListener {
            clickListener.onRatingClicked(4, data)
        }
        binding.ratingLayout.ivRating5.setOnClickListener {
            clickListener.onRatingClicked(5, data)
        }
    }

    // Looks the drawable up by name; null when no such resource exists
    private fun getRatingDrawable(
        ratingType: KusSatisfactionScaleType,
        scale: Int,
        rating: Int
    ): Drawable? {
        // Any scale type other than THUMB or NUMBER uses the emoji set.
        val type = when (ratingType) {
            KusSatisfactionScaleType.THUMB -> {
                "thumb"
            }
            KusSatisfactionScaleType.NUMBER -> {
                "number"
            }
            else -> {
                "emoji"
            }
        }
        // For example, THUMB with scale 3 and rating 3 gives ic_kus_thumb_3_color, while rating 4
        // gives ic_kus_thumb_3_grey.
        val drawableName = "ic_kus_" + type + "_" + scale +
                if (scale == rating) "_color" else "_grey"

        return itemView
            .resources
            .getIdentifier(
                "@drawable/$drawableName", "drawable", KusFileUtil.context.packageName
            )
            .takeIf { it != 0 }
            ?.let {
                ContextCompat.getDrawable(KusFileUtil.context, it)
            }
    }

    companion object {
        fun from(parent: ViewGroup): KusChatSatisfactionItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = KusItemChatSatisfactionFormBinding.inflate(layoutInflater, parent, false)
            return KusChatSatisfactionItemViewHolder(binding)
        }
    }
}
