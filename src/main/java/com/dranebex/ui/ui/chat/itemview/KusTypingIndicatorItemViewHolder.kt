/*
 * Shows the row for an agent who is typing. from inflates the row without attaching it to the
 * parent. bind starts the dot animation and shows the avatar from the indicator's user.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.ui.databinding.KusItemAgentTypingBinding

internal class KusTypingIndicatorItemViewHolder private constructor(
    val binding: KusItemAgentTypingBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(data: KusTypingIndicator) {
        binding.dotIndicator.startAnimation()
        // When the indicator has no user, both the name and the avatar URL are passed as null.
        binding.kusTypingAvatar.setAvatarView(data.user?.displayName, data.user?.avatarUrl)
    }

    companion object {
        fun from(parent: ViewGroup): KusTypingIndicatorItemViewHolder {
            val binding = KusItemAgentTypingBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return KusTypingIndicatorItemViewHolder(binding)
        }
    }
}
