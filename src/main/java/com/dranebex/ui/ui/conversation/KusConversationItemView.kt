/*
 * Plugs KusUIConversation models into the KusItemView list framework. It creates holders through
 * KusConversationItemViewHolder.from and binds each model with the listener and lifecycle owner
 * given at construction.
 */
package com.dranebex.ui.ui.conversation

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusUIConversation

class KusConversationItemView(
    private val conversationItemListener: KusConversationItemViewHolder.ConversationItemListener,
    private val lifecycleOwner: LifecycleOwner
) : KusItemView<KusUIConversation, KusConversationItemViewHolder>(KusUIConversation::class.java) {

    override fun createViewHolder(parent: ViewGroup): KusConversationItemViewHolder {
        return KusConversationItemViewHolder.from(parent)
    }

    override fun bindViewHolder(model: KusUIConversation, viewHolder: KusConversationItemViewHolder) {
        viewHolder.bind(model, conversationItemListener, lifecycleOwner)
    }

    override fun getFeedItemType(): Int {
        return R.layout.kus_item_other_chat_message
    }

    /**
     * Identity uses only the id, while contents use data equality, so a conversation whose fields
     * change but whose id stays the same counts as the same item with changed content.
     */
    override fun areItemsTheSame(oldItem: KusUIConversation, newItem: KusUIConversation): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: KusUIConversation, newItem: KusUIConversation): Boolean {
        return oldItem == newItem
    }
}
