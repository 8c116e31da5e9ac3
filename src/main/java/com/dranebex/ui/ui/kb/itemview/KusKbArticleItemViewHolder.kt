/*
 * Holds one article row binding and renders the article's title and meta description as markdown,
 * forwarding row taps to the listener with the bound article.
 */
package com.dranebex.ui.ui.kb.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.ui.databinding.KusItemKbArticleBinding
import io.noties.markwon.Markwon
import io.noties.markwon.movement.MovementMethodPlugin

internal class KusKbArticleItemViewHolder private constructor(
    val binding: KusItemKbArticleBinding
) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun from(parent: ViewGroup): KusKbArticleItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val binding = KusItemKbArticleBinding.inflate(inflater, parent, false)
            return KusKbArticleItemViewHolder(binding)
        }
    }

    fun bind(data: KusKbArticle, clickListener: KbArticleItemListener) {

        // A Markwon instance is built on each bind; MovementMethodPlugin.none() leaves the text
        // views' movement method unset.
        val markwon = Markwon.builder(itemView.context)
                .usePlugin(MovementMethodPlugin.none())
                .build()

        markwon.setMarkdown(binding.title, data.title.trim())
        // A missing meta description renders as empty text, overwriting any value left from a
        // recycled row.
        markwon.setMarkdown(binding.description, data.metaDescription?.trim() ?: "")

        binding.root.setOnClickListener {
            clickListener.onClick(data)
        }
    }
}
