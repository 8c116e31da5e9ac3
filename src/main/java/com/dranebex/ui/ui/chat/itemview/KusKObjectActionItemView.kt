/*
 * Adapts KusKObjectAction models to the chat list: it creates holders through
 * KusKObjectActionItemViewHolder.from and binds each one with the shared quick-reply click
 * listener passed in at construction. The layout resource id also serves as the feed item type.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.ViewGroup
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.QuickReplyClickListener

internal class KusKObjectActionItemView(
    private val clickListener: QuickReplyClickListener
) :
    KusItemView<KusKObjectAction, KusKObjectActionItemViewHolder>(
        KusKObjectAction::class.java
    ) {

    override fun createViewHolder(parent: ViewGroup): KusKObjectActionItemViewHolder {
        return KusKObjectActionItemViewHolder.from(parent)
    }

    override fun bindViewHolder(
        model: KusKObjectAction,
        viewHolder: KusKObjectActionItemViewHolder
    ) {
        viewHolder.bind(
            model,
            clickListener
        )
    }

    override fun getFeedItemType() = R.layout.kus_item_kobject_action

    /**
     * Identity and contents are both plain equals, so any field change makes the items unequal in
     * both checks.
     */
    override fun areItemsTheSame(oldItem: KusKObjectAction, newItem: KusKObjectAction): Boolean =
        (oldItem == newItem)


    override fun areContentsTheSame(oldItem: KusKObjectAction, newItem: KusKObjectAction): Boolean =
        (oldItem == newItem)
}
