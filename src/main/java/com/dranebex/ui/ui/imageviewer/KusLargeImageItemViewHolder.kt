/*
 * Shows one large image in the pager. from() inflates the item layout into a holder, and bind()
 * asks Glide to load the model's URL into the layout's image view.
 */
package com.dranebex.ui.ui.imageviewer

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dranebex.ui.databinding.KusItemImageViewBinding

internal class KusLargeImageItemViewHolder private constructor(val binding: KusItemImageViewBinding) : RecyclerView.ViewHolder(binding.root) {
    fun bind(data: KusLargeImage) {
        // Glide.with(View) ties the load to the lifecycle of the context that owns this view.
        Glide.with(binding.root)
            .load(data.url)
            .into(binding.imageView)
    }

    companion object {
        fun from(parent: ViewGroup): KusLargeImageItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // attachToRoot is false because RecyclerView attaches the holder's view itself.
            val binding = KusItemImageViewBinding.inflate(inflater, parent, false)
            return KusLargeImageItemViewHolder(binding)
        }
    }
}
