/*
 * Turns satisfaction forms into chat list rows, handing each form and the rating listener given at
 * construction to the holder it binds.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.ViewGroup
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.SatisfactionRatingItemListener

internal class KusChatSatisfactionItemView(private val clickListener: SatisfactionRatingItemListener) :
    KusItemView<KusUIChatSatisfaction, KusChatSatisfactionItemViewHolder>(KusUIChatSatisfaction::class.java) {

    override fun createViewHolder(parent: ViewGroup): KusChatSatisfactionItemViewHolder {
        return KusChatSatisfactionItemViewHolder.from(parent)
    }

    override fun bindViewHolder(
        model: KusUIChatSatisfaction,
        viewHolder: KusChatSatisfactionItemViewHolder
    ) {
        viewHolder.bind(model, clickListener)
    }

    override fun getFeedItemType(): Int {
        // Returns the form's layout resource ID, which this view reports as its item type.
        return R.layout.kus_item_chat_satisfaction_form
    }

    override fun areItemsTheSame(
        oldItem: KusUIChatSatisfaction,
        newItem: KusUIChatSatisfaction
    ): Boolean {
        // Rows are matched by id, so a form with the same id but changed fields counts as the same
        // row with new content.
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(
        oldItem: KusUIChatSatisfaction,
        newItem: KusUIChatSatisfaction
    ): Boolean {
        // The content comparison relies on the model's equals.
        return oldItem == newItem
    }
}
