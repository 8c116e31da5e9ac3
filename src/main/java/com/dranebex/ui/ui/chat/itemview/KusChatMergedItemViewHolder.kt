/*
 * Holds one chat-merged row and wires its open button to the listener for that event's merge id.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.databinding.KusItemChatMergedBinding
import com.dranebex.ui.model.KusUIChatMergedEvent

internal class KusChatMergedItemViewHolder private constructor(val binding: KusItemChatMergedBinding) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(data: KusUIChatMergedEvent, clickListener: KusOpenMergedConversationClickListener) {
        // Each bind replaces the previous click listener, so a reused holder opens the
        // conversation of the event it now shows, not an earlier one.
        binding.btnOpenConversation.setOnClickListener {
            clickListener.openMergedConversation(data.conversationMergeId)
        }
    }

    companion object {
        fun from(parent: ViewGroup): KusChatMergedItemViewHolder {
            val binding = KusItemChatMergedBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return KusChatMergedItemViewHolder(binding)
        }
    }
}
