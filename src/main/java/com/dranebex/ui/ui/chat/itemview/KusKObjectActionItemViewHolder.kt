/*
 * Binds one list-message entry to its row. The title is always set, while the details and image
 * appear only when they are not blank. A tap calls the quick-reply listener's kObjectSelected with
 * the entry.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.ui.databinding.KusItemKobjectActionBinding
import com.dranebex.ui.model.QuickReplyClickListener
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * One entry of a list message: title, details and picture; tapping it sends it.
 */
internal class KusKObjectActionItemViewHolder private constructor(
    val binding: KusItemKobjectActionBinding
) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun from(parent: ViewGroup) = KusKObjectActionItemViewHolder(
            KusItemKobjectActionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    fun bind(action: KusKObjectAction, clickListener: QuickReplyClickListener) {
        binding.actionTitle.text = action.titleText
        // Each view is set both ways on every bind because holders are recycled. A blank detail
        // must remove a view that an earlier entry left visible.
        if (action.detailsText.isNullOrBlank()) binding.actionDescription.remove()
        else binding.actionDescription.apply { text = action.detailsText; show() }
        if (action.imageUrl.isNullOrBlank()) binding.actionImage.remove()
        else binding.actionImage.show().also { Glide.with(binding.actionImage).load(action.imageUrl).into(binding.actionImage) }
        binding.root.setOnClickListener { clickListener.kObjectSelected(action) }
    }
}
