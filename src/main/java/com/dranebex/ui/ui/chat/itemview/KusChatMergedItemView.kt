/*
 * Turns chat-merged events into chat list rows whose button, once bound, asks the listener given
 * at construction to open the merged conversation.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.ViewGroup
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusUIChatMergedEvent

internal class KusChatMergedItemView(private val clickListener: KusOpenMergedConversationClickListener) :
    KusItemView<KusUIChatMergedEvent, KusChatMergedItemViewHolder>(KusUIChatMergedEvent::class.java) {

    override fun createViewHolder(parent: ViewGroup): KusChatMergedItemViewHolder {
        return KusChatMergedItemViewHolder.from(parent)
    }

    override fun bindViewHolder(
        model: KusUIChatMergedEvent,
        viewHolder: KusChatMergedItemViewHolder
    ) {
        // Every holder this view binds gets the same listener, and the holder ties it to this
        // event's merge id.
        viewHolder.bind(model, clickListener)
    }

    override fun getFeedItemType(): Int {
        return R.layout.kus_item_chat_merged
    }

    override fun areItemsTheSame(
        oldItem: KusUIChatMergedEvent,
        newItem: KusUIChatMergedEvent
    ): Boolean {
        // Events with the same conversationMergeId are taken as the same row even if their other
        // fields differ.
        return oldItem.conversationMergeId == newItem.conversationMergeId
    }

    override fun areContentsTheSame(
        oldItem: KusUIChatMergedEvent,
        newItem: KusUIChatMergedEvent
    ): Boolean {
        return oldItem == newItem;
    }
}
