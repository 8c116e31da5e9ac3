/*
 * An item view for multi-level-list options in the shared adapter. It inflates each row, sets the
 * title, and forwards taps to MLLClickListener for every option, leaf or not.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.databinding.KusItemMllBinding
import com.dranebex.ui.utils.extensions.hide
import com.dranebex.ui.utils.extensions.show

/**
 * An option of a multi-level list; an option with children shows a chevron and opens them.
 */
internal class KusMLLItemView(
    private val clickListener: MLLClickListener
) : KusItemView<KusMLLChild, KusMLLItemView.ViewHolder>(KusMLLChild::class.java) {

    class ViewHolder(val binding: KusItemMllBinding) : RecyclerView.ViewHolder(binding.root)

    override fun createViewHolder(parent: ViewGroup) =
        ViewHolder(KusItemMllBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun bindViewHolder(model: KusMLLChild, viewHolder: ViewHolder) {
        viewHolder.binding.title.text = model.displayName
        /**
         * An option with null or empty children hides the chevron. Its tap still reaches the
         * listener, which decides what happens next.
         */
        if (model.children.isNullOrEmpty()) viewHolder.binding.rightIcon.hide()
        else viewHolder.binding.rightIcon.show()
        viewHolder.binding.root.setOnClickListener { clickListener.mllClicked(model) }
    }

    override fun getFeedItemType() = R.layout.kus_item_mll

    /**
     * Rows match by id. Any changed field, such as the name or children, fails equals and rebinds
     * the row.
     */
    override fun areItemsTheSame(oldItem: KusMLLChild, newItem: KusMLLChild) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: KusMLLChild, newItem: KusMLLChild) = oldItem == newItem
}
