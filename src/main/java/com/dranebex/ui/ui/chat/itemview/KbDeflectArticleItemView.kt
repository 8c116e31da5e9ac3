/*
 * Turns knowledge-base articles into chat list rows, creating holders from a layout and binding
 * each article with the listener passed in at construction.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.ViewGroup
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView

internal class KbDeflectArticleItemView(private val clickListener: KbDeflectClickListener) :
    KusItemView<KusKbArticle, KusKbDeflectArticleItemViewHolder>(KusKbArticle::class.java) {


    override fun createViewHolder(parent: ViewGroup): KusKbDeflectArticleItemViewHolder {
        return KusKbDeflectArticleItemViewHolder.from(parent)
    }

    override fun bindViewHolder(
        model: KusKbArticle,
        viewHolder: KusKbDeflectArticleItemViewHolder
    ) {
        viewHolder.bind(model, clickListener)
    }

    override fun getFeedItemType(): Int {
        // The layout resource ID is also reported as the item type for these rows.
        return R.layout.kus_item_kb_deflect_article
    }

    override fun areItemsTheSame(oldItem: KusKbArticle, newItem: KusKbArticle): Boolean {
        // Rows are matched by articleId alone, so the other fields only matter to the content
        // check below.
        return oldItem.articleId == newItem.articleId
    }

    override fun areContentsTheSame(oldItem: KusKbArticle, newItem: KusKbArticle): Boolean {
        return oldItem == newItem
    }

}
