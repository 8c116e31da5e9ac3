/*
 * Adapts KusKbArticle models to list rows: it inflates the article row layout through the view
 * holder, binds each article with the shared click listener, and tells rows apart by title while
 * comparing contents with equals.
 */
package com.dranebex.ui.ui.kb.itemview

import android.view.ViewGroup
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView

internal class KusKbArticleItemView(
    private val kbItemListener: KbArticleItemListener,
) : KusItemView<KusKbArticle, KusKbArticleItemViewHolder>(KusKbArticle::class.java) {
    override fun createViewHolder(parent: ViewGroup): KusKbArticleItemViewHolder {
        return KusKbArticleItemViewHolder.from(parent)
    }

    override fun bindViewHolder(model: KusKbArticle, viewHolder: KusKbArticleItemViewHolder) {
        viewHolder.bind(model, kbItemListener)
    }

    override fun getFeedItemType() = R.layout.kus_item_kb_article

    /**
     * Two articles with equal titles count as the same row.
     */
    override fun areItemsTheSame(oldItem: KusKbArticle, newItem: KusKbArticle): Boolean {
        return oldItem.title == newItem.title
    }

    override fun areContentsTheSame(oldItem: KusKbArticle, newItem: KusKbArticle): Boolean {
        return oldItem == newItem
    }
}
