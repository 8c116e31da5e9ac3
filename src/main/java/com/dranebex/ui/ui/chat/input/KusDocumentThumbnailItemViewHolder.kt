/*
 * Fills one document attachment row with the file name, the size text and a type icon chosen from
 * the file type. Its remove button reports the bound model to the listener. Holders are built only
 * through from(), because the constructor is private.
 */
package com.dranebex.ui.ui.chat.input

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.databinding.KusItemDocumentThumbnailBinding
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.utils.helpers.KusFileUtil

internal class KusDocumentThumbnailItemViewHolder private constructor(val binding: KusItemDocumentThumbnailBinding) :
    RecyclerView.ViewHolder(binding.root) {

    /**
     * Bind the view holder with data.
     */
    fun bind(data: KusThumbnailFile.Document, clickListener: ThumbnailClickListener) {
        binding.tvDocumentName.text = data.fileName
        binding.tvDocumentSize.text = data.displayFileSize
        binding.ivDocumentType.setImageDrawable(KusFileUtil.getFileTypeDrawable(data.fileType, itemView.context))
        // The click handler is set again on every bind, so a recycled holder removes the document
        // it shows now, not an earlier one.
        binding.ivRemoveDocument.setOnClickListener {
            clickListener.removeClicked(data)
        }
    }

    companion object {
        /**
         * Static factory method to create a view holder.
         */
        fun from(parent: ViewGroup): KusDocumentThumbnailItemViewHolder {
            // Passing false for attachToParent leaves attaching the view to RecyclerView, while
            // the parent still supplies the layout params.
            val itemBinding = KusItemDocumentThumbnailBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return KusDocumentThumbnailItemViewHolder(itemBinding)
        }
    }
}
