/*
 * Holds the row shown when a chat has ended; the companion factory is the only way to build one,
 * since the constructor is private.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.databinding.KusItemChatEndedBinding
import com.dranebex.ui.model.KusUIChatEndedEvent

internal class KusChatEndedItemViewHolder private constructor(val binding: KusItemChatEndedBinding) : RecyclerView.ViewHolder(binding.root) {
    fun bind(data: KusUIChatEndedEvent) {}

    companion object {
        fun from(parent: ViewGroup): KusChatEndedItemViewHolder {
            // Inflated against the parent to get its layout params but not attached, because the
            // list adds the row itself.
            val binding = KusItemChatEndedBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return KusChatEndedItemViewHolder(binding)
        }
    }
}
