/*
 * Holds one category row binding and renders its title and description as markdown, passing the
 * bound category to the listener when the row is tapped.
 */
package com.dranebex.ui.ui.kb.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.ui.databinding.KusItemKbCategoryBinding
import io.noties.markwon.Markwon
import io.noties.markwon.movement.MovementMethodPlugin

internal class KusKbCategoryItemViewHolder private constructor(
    val binding: KusItemKbCategoryBinding
) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun from(parent: ViewGroup): KusKbCategoryItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val binding = KusItemKbCategoryBinding.inflate(inflater, parent, false)
            return KusKbCategoryItemViewHolder(binding)
        }
    }

    fun bind(data: KusKbCategory, clickListener: KbCategoryItemListener) {
        // Built on each bind with no movement method plugin, matching the article row.
        val markwon = Markwon.builder(itemView.context)
                .usePlugin(MovementMethodPlugin.none())
                .build()

        // Title and description may be null; either becomes empty text so a recycled row keeps no
        // stale value.
        markwon.setMarkdown(binding.title, data.title?.trim() ?: "")
        markwon.setMarkdown(binding.description, data.description?.trim() ?: "")
        binding.root.setOnClickListener {
            clickListener.onClick(data)
        }
    }
}
