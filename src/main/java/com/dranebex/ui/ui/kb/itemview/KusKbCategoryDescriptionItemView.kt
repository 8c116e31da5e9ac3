/*
 * Adapts KusKbCategoryDescription items to rows using the category description layout; rows get no
 * click handling, and binding only hands the model to the view holder.
 */
package com.dranebex.ui.ui.kb.itemview

import android.view.ViewGroup
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView

internal class KusKbCategoryDescriptionItemView :
        KusItemView<KusKbCategoryDescription, KusKbCategoryDescriptionItemViewHolder>(
                KusKbCategoryDescription::class.java) {

    override fun createViewHolder(parent: ViewGroup): KusKbCategoryDescriptionItemViewHolder {
        return KusKbCategoryDescriptionItemViewHolder.from(parent)
    }

    override fun bindViewHolder(model: KusKbCategoryDescription,
                                viewHolder: KusKbCategoryDescriptionItemViewHolder) {
        viewHolder.bind(model)
    }

    override fun getFeedItemType() = R.layout.kus_item_kb_category_description

    /**
     * Identity is the description text, and since the data class holds only that text,
     * areContentsTheSame agrees: two items with text "Billing" match on both checks.
     */
    override fun areItemsTheSame(oldItem: KusKbCategoryDescription,
                                 newItem: KusKbCategoryDescription): Boolean {
        return oldItem.description == newItem.description
    }

    override fun areContentsTheSame(oldItem: KusKbCategoryDescription,
                                    newItem: KusKbCategoryDescription): Boolean {
        return oldItem == newItem
    }
}
