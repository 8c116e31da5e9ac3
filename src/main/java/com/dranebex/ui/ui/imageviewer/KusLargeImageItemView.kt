/*
 * Connects KusLargeImage models to KusLargeImageItemViewHolder for KusAdapter. It creates holders
 * from the parent, binds each model, and gives the item layout id as the item type.
 */
package com.dranebex.ui.ui.imageviewer

import android.view.ViewGroup
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView

internal class KusLargeImageItemView : KusItemView<KusLargeImage, KusLargeImageItemViewHolder>(KusLargeImage::class.java) {
    override fun createViewHolder(parent: ViewGroup) = KusLargeImageItemViewHolder.from(parent)

    override fun bindViewHolder(model: KusLargeImage, viewHolder: KusLargeImageItemViewHolder) {
        viewHolder.bind(model)
    }

    override fun getFeedItemType(): Int = R.layout.kus_item_image_view

    /**
     * Two items are the same when their URLs match.
     */
    override fun areItemsTheSame(oldItem: KusLargeImage, newItem: KusLargeImage): Boolean {
        return oldItem.url == newItem.url
    }

    /**
     * Data class equality compares only url, the class's only field, so this gives the same answer
     * as areItemsTheSame.
     */
    override fun areContentsTheSame(oldItem: KusLargeImage, newItem: KusLargeImage): Boolean {
        return oldItem == newItem
    }
}
