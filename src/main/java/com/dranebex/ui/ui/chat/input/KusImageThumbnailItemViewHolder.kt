/*
 * Loads an image attachment's thumbnail with Glide, shows a placeholder while it loads, and crops
 * and rounds it to fit the row. The remove button hands the bound image back to the listener.
 */
package com.dranebex.ui.ui.chat.input

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusItemImageThumbnailBinding
import com.dranebex.ui.model.KusThumbnailFile

internal class KusImageThumbnailItemViewHolder private constructor(val binding: KusItemImageThumbnailBinding) :
    RecyclerView.ViewHolder(binding.root) {

    /**
     * Bind the view holder with data.
     */
    fun bind(data: KusThumbnailFile.Image, clickListener: ThumbnailClickListener) {
        // Glide crops first and then rounds the corners with a radius of 10 pixels, so the corners
        // fall on the visible crop. Loading into the same view again replaces any earlier request.
        Glide.with(binding.ivAttachment).load(data.thumbnail).placeholder(R.drawable.ic_kus_image_placeholder)
            .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(10))).into(binding.ivAttachment)

        // The handler is reset on each bind, so a recycled row removes the image it currently
        // shows.
        binding.ivRemoveImage.setOnClickListener {
            clickListener.removeClicked(data)
        }
    }

    companion object {
        /**
         * Static factory method to create a view holder.
         */
        fun from(parent: ViewGroup): KusImageThumbnailItemViewHolder {
            val itemBinding = KusItemImageThumbnailBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return KusImageThumbnailItemViewHolder(itemBinding)
        }
    }
}
