/*
 * Adapts KusKbCategory models to category rows: the view holder inflates and binds each row with
 * the shared click listener, and the feed type is the category row layout id.
 */
package com.dranebex.ui.ui.kb.itemview

import android.view.ViewGroup
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView

internal class KusKbCategoryItemView(
    private val kbItemListener: KbCategoryItemListener,
) : KusItemView<KusKbCategory, KusKbCategoryItemViewHolder>(KusKbCategory::class.java) {

    override fun createViewHolder(parent: ViewGroup): KusKbCategoryItemViewHolder {
        return KusKbCategoryItemViewHolder.from(parent)
    }

    override fun bindViewHolder(model: KusKbCategory, viewHolder: KusKbCategoryItemViewHolder) {
        viewHolder.bind(model, kbItemListener)
    }

    override fun getFeedItemType() = R.layout.kus_item_kb_category

    /**
     * Categories with equal titles are treated as the same row; changes to other fields are caught
     * only by the equals check below.
     */
    override fun areItemsTheSame(oldItem: KusKbCategory, newItem: KusKbCategory): Boolean {
        return oldItem.title == newItem.title
    }

    override fun areContentsTheSame(oldItem: KusKbCategory, newItem: KusKbCategory): Boolean {
        return oldItem == newItem
    }
}
