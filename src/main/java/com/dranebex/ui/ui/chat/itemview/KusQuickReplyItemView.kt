/*
 * Turns KusQuickReply models into list rows. A KusQuickReplyItemViewHolder is inflated for each
 * row and bound with the click listener given at construction, and the layout id serves as the row
 * type.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.ViewGroup
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.QuickReplyClickListener

class KusQuickReplyItemView(
    private val clickListener: QuickReplyClickListener
) : KusItemView<KusQuickReply, KusQuickReplyItemViewHolder>(KusQuickReply::class.java) {

    override fun createViewHolder(parent: ViewGroup): KusQuickReplyItemViewHolder {
        return KusQuickReplyItemViewHolder.from(parent)
    }

    override fun bindViewHolder(model: KusQuickReply, viewHolder: KusQuickReplyItemViewHolder) {
        viewHolder.bind(model, clickListener)
    }

    override fun getFeedItemType(): Int = R.layout.kus_item_quick_reply

    /**
     * Identity is the template type alone, so two quick replies of one type count as a single item
     * whose content changed.
     */
    override fun areItemsTheSame(oldItem: KusQuickReply, newItem: KusQuickReply): Boolean {
        return oldItem.type == newItem.type
    }

    override fun areContentsTheSame(oldItem: KusQuickReply, newItem: KusQuickReply): Boolean {
        return oldItem == newItem
    }
}
