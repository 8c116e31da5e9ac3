/*
 * Holds the category description row binding and shows the description as plain text, not
 * markdown, after trimming surrounding whitespace.
 */
package com.dranebex.ui.ui.kb.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.databinding.KusItemKbCategoryDescriptionBinding

internal class KusKbCategoryDescriptionItemViewHolder private constructor(
    val binding: KusItemKbCategoryDescriptionBinding
) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun from(parent: ViewGroup): KusKbCategoryDescriptionItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val binding = KusItemKbCategoryDescriptionBinding.inflate(inflater, parent, false)
            return KusKbCategoryDescriptionItemViewHolder(binding)
        }
    }

    fun bind(data: KusKbCategoryDescription) {
        // A description of "  Setup guide " shows as "Setup guide"; the value is non-null, so no
        // fallback is needed.
        binding.description.setText(data.description.trim())
    }
}
