package com.dranebex.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One kind of row of a KusAdapter list: the rows whose model is of modelClass, shown by its view
 * holder. getFeedItemType is the row's view type.
 */
abstract class KusItemView<M : Any, VH : RecyclerView.ViewHolder>(val modelClass: Class<M>) {
    abstract fun createViewHolder(parent: ViewGroup): VH
    abstract fun bindViewHolder(model: M, viewHolder: VH)
    abstract fun getFeedItemType(): Int
    abstract fun areItemsTheSame(oldItem: M, newItem: M): Boolean
    abstract fun areContentsTheSame(oldItem: M, newItem: M): Boolean
}
