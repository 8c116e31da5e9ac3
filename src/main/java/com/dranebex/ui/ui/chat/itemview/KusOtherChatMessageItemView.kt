/*
 * Turns KusUIChatMessage.OtherChatMessage models into list rows for a KusAdapter. createViewHolder
 * inflates a KusOtherChatMessageItemViewHolder, and bindViewHolder passes it the model together
 * with the click listener and lifecycle owner given at construction. The layout resource id
 * doubles as the row type.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.ChatMessageItemListener
import com.dranebex.ui.model.KusUIChatMessage

class KusOtherChatMessageItemView(
    private val clickListener: ChatMessageItemListener,
    private val lifecycleOwner: LifecycleOwner
) : KusItemView<KusUIChatMessage.OtherChatMessage, KusOtherChatMessageItemViewHolder>(
    KusUIChatMessage.OtherChatMessage::class.java
) {

    override fun createViewHolder(parent: ViewGroup): KusOtherChatMessageItemViewHolder {
        return KusOtherChatMessageItemViewHolder.from(parent)
    }

    override fun bindViewHolder(model: KusUIChatMessage.OtherChatMessage, viewHolder: KusOtherChatMessageItemViewHolder) {
        viewHolder.bind(model, clickListener, lifecycleOwner)
    }

    override fun getFeedItemType(): Int = R.layout.kus_item_other_chat_message

    /**
     * Identity is the message id alone, so two models with the same id but different fields count
     * as one item whose content changed.
     */
    override fun areItemsTheSame(oldItem: KusUIChatMessage.OtherChatMessage, newItem: KusUIChatMessage.OtherChatMessage): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: KusUIChatMessage.OtherChatMessage, newItem: KusUIChatMessage.OtherChatMessage): Boolean {
        return oldItem == newItem
    }
}
