package com.dranebex.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * A list whose rows may be of several kinds: each item goes to the item view for its model class.
 */
class KusAdapter private constructor(
    private val itemViews: List<KusItemView<Any, RecyclerView.ViewHolder>>
) : ListAdapter<Any, RecyclerView.ViewHolder>(Diff(itemViews)) {

    override fun getItemViewType(position: Int): Int = itemViewFor(getItem(position)).getFeedItemType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        itemViews.first { it.getFeedItemType() == viewType }.createViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        itemViewFor(item).bindViewHolder(item, holder)
    }

    private fun itemViewFor(item: Any) = itemViewFor(itemViews, item)

    private class Diff(private val itemViews: List<KusItemView<Any, RecyclerView.ViewHolder>>) : DiffUtil.ItemCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
            oldItem.javaClass == newItem.javaClass && itemViewFor(itemViews, oldItem).areItemsTheSame(oldItem, newItem)

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean =
            itemViewFor(itemViews, oldItem).areContentsTheSame(oldItem, newItem)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun createInstance(vararg itemViews: KusItemView<*, *>): KusAdapter =
            KusAdapter(itemViews.map { it as KusItemView<Any, RecyclerView.ViewHolder> })

        private fun itemViewFor(itemViews: List<KusItemView<Any, RecyclerView.ViewHolder>>, item: Any) =
            itemViews.firstOrNull { it.modelClass.isInstance(item) }
                ?: throw IllegalArgumentException("No item view for ${item.javaClass.name}")
    }
}
