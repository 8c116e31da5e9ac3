/*
 * Turns KusUIChatMessage.SelfChatMessage models into list rows. A KusSelfChatMessageItemViewHolder
 * is inflated per row and bound with the click listener given at construction, and the layout
 * resource id serves as the row type.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.ViewGroup
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.ChatMessageItemListener
import com.dranebex.ui.model.KusUIChatMessage

class KusSelfChatMessageItemView(
    private val clickListener: ChatMessageItemListener
) : KusItemView<KusUIChatMessage.SelfChatMessage, KusSelfChatMessageItemViewHolder>(
        KusUIChatMessage.SelfChatMessage::class.java
    ) {

    override fun createViewHolder(parent: ViewGroup): KusSelfChatMessageItemViewHolder {
        return KusSelfChatMessageItemViewHolder.from(parent)
    }

    override fun bindViewHolder(model: KusUIChatMessage.SelfChatMessage, viewHolder: KusSelfChatMessageItemViewHolder) {
        viewHolder.bind(model, clickListener)
    }

    override fun getFeedItemType(): Int = R.layout.kus_item_self_chat_message

    /**
     * Identity is the message id alone, and areContentsTheSame uses the model's equals to tell
     * whether a row with that id changed.
     */
    override fun areItemsTheSame(oldItem: KusUIChatMessage.SelfChatMessage, newItem: KusUIChatMessage.SelfChatMessage): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: KusUIChatMessage.SelfChatMessage, newItem: KusUIChatMessage.SelfChatMessage): Boolean {
        return oldItem == newItem
    }
}
