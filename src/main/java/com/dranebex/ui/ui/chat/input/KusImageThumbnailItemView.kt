/*
 * Supplies the thumbnail-strip item type for image attachments. It works like the document item
 * type but creates and binds KusImageThumbnailItemViewHolder rows.
 */
package com.dranebex.ui.ui.chat.input

import android.view.ViewGroup
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusThumbnailFile

internal class KusImageThumbnailItemView(
    private val clickListener: ThumbnailClickListener
) : KusItemView<KusThumbnailFile.Image, KusImageThumbnailItemViewHolder>(KusThumbnailFile.Image::class.java) {

    override fun createViewHolder(parent: ViewGroup): KusImageThumbnailItemViewHolder {
        return KusImageThumbnailItemViewHolder.from(parent)
    }

    override fun bindViewHolder(model: KusThumbnailFile.Image, viewHolder: KusImageThumbnailItemViewHolder) {
        viewHolder.bind(model, clickListener)
    }

    /**
     * This layout id is the view type for image rows, kept apart from the document layout id.
     */
    override fun getFeedItemType(): Int {
        return R.layout.kus_item_image_thumbnail
    }

    /**
     * Matching by uri makes an image whose thumbnail changes count as the same row, which is then
     * rebound.
     */
    override fun areItemsTheSame(oldItem: KusThumbnailFile.Image, newItem: KusThumbnailFile.Image): Boolean {
        return oldItem.uri == newItem.uri
    }

    override fun areContentsTheSame(oldItem: KusThumbnailFile.Image, newItem: KusThumbnailFile.Image): Boolean {
        return oldItem == newItem
    }

}
