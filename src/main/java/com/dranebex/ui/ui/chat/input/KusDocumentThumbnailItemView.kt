/*
 * Supplies the chat input's thumbnail-strip item type for document attachments. It creates a
 * KusDocumentThumbnailItemViewHolder per row and binds each one with the shared
 * ThumbnailClickListener given to the constructor.
 */
package com.dranebex.ui.ui.chat.input

import android.view.ViewGroup
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusThumbnailFile

internal class KusDocumentThumbnailItemView(
    private val clickListener: ThumbnailClickListener
) : KusItemView<KusThumbnailFile.Document, KusDocumentThumbnailItemViewHolder>(KusThumbnailFile.Document::class.java) {

    override fun createViewHolder(parent: ViewGroup): KusDocumentThumbnailItemViewHolder {
        return KusDocumentThumbnailItemViewHolder.from(parent)
    }

    override fun bindViewHolder(model: KusThumbnailFile.Document, viewHolder: KusDocumentThumbnailItemViewHolder) {
        viewHolder.bind(model, clickListener)
    }

    /**
     * The layout resource id also serves as the view type, which keeps document rows apart from
     * image rows.
     */
    override fun getFeedItemType(): Int {
        return R.layout.kus_item_document_thumbnail
    }

    /**
     * Rows are matched by uri, so a document with the same uri but other fields changed is rebound
     * in place rather than reinserted.
     */
    override fun areItemsTheSame(oldItem: KusThumbnailFile.Document, newItem: KusThumbnailFile.Document): Boolean {
        return oldItem.uri == newItem.uri
    }

    override fun areContentsTheSame(oldItem: KusThumbnailFile.Document, newItem: KusThumbnailFile.Document): Boolean {
        return oldItem == newItem
    }

}
