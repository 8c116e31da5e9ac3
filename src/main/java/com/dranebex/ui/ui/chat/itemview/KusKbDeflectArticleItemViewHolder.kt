/*
 * Shows a suggested article's title with surrounding whitespace trimmed, and reports a tap on the
 * row along with that article. from builds a holder whose row is not yet attached to the parent.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.ui.databinding.KusItemKbDeflectArticleBinding

internal class KusKbDeflectArticleItemViewHolder private constructor(
    val binding: KusItemKbDeflectArticleBinding
) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun from(parent: ViewGroup) = KusKbDeflectArticleItemViewHolder(
            KusItemKbDeflectArticleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    fun bind(article: KusKbArticle, clickListener: KbDeflectClickListener) {
        binding.title.text = article.title.trim()
        binding.root.setOnClickListener { clickListener.onArticleClicked(article) }
    }
}
