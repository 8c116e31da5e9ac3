/*
 * Renders one quick-reply row, choosing its form from the reply's template type. bind first clears
 * the chips and the nested adapter left by an earlier bind, then dispatches on the type.
 * QUICK_REPLY, DEFLECTION and MLL build a Chip per entry in the shared chip group, each routing
 * its taps to a different QuickReplyClickListener method. LIST fills the rvActions list through a
 * new KusAdapter instead. Holders are created only through from.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusItemQuickReplyBinding
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.QuickReplyClickListener
import com.dranebex.ui.utils.extensions.hide
import com.dranebex.ui.utils.extensions.show

class KusQuickReplyItemViewHolder private constructor(val binding: KusItemQuickReplyBinding) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(data: KusQuickReply, clickListener: QuickReplyClickListener) {
        // A recycled holder still holds the chips and adapter of its previous reply; without this,
        // chips from several replies would pile up in one group.
        binding.chipGroup.removeAllViews()
        binding.rvActions.adapter = null

        // The group is shown again only by the chip branches, so LIST replies and unlisted types
        // leave it hidden.
        binding.chipGroup.hide()

        when (data.type) {
            KusMessageTemplateType.QUICK_REPLY -> showQuickReply(data, clickListener)
            KusMessageTemplateType.DEFLECTION -> showKbQuickReply(data, clickListener)
            KusMessageTemplateType.MLL -> showMLLQuickReply(data, clickListener)
            KusMessageTemplateType.LIST -> showKobjectActionQuickReply(data, clickListener)
            else -> { /* Skip default type */ }
        }
    }

    private fun showQuickReply(data: KusQuickReply, clickListener: QuickReplyClickListener) {
        binding.chipGroup.show()
        // A null actions list leaves the group shown but empty.
        data.actions?.forEach { actionData ->
            val chip = Chip(itemView.context)
            chip.text = actionData.displayText
            chip.setOnClickListener {
                clickListener.chipSelected(actionData)
            }
            binding.chipGroup.addView(chip)
        }
    }

    private fun showKbQuickReply(data: KusQuickReply, clickListener: QuickReplyClickListener) {
        binding.chipGroup.show()
        data.actions?.forEach { actionData ->
            val chip = Chip(itemView.context)
            chip.text = actionData.displayText
            chip.setOnClickListener {
                // Unlike showQuickReply, the whole reply is passed along with the tapped action.
                clickListener.kbChipSelected(actionData, data)
            }
            binding.chipGroup.addView(chip)
        }
    }

    private fun showMLLQuickReply(data: KusQuickReply, clickListener: QuickReplyClickListener) {
        binding.chipGroup.show()
        data.children?.forEach { mllChild ->
            val chip = Chip(itemView.context)
            chip.text = mllChild.displayName
            chip.setOnClickListener {
                clickListener.mllChipSelected(mllChild, data)
            }
            // Only entries that have their own children get the chevron icon, and tapping it makes
            // the same mllChipSelected call as tapping the chip.
            if (!mllChild.children.isNullOrEmpty()) {
                chip.setCloseIconResource(R.drawable.ic_kus_chevron_right)
                chip.isCloseIconVisible = true
                chip.setOnCloseIconClickListener {
                    clickListener.mllChipSelected(mllChild, data)
                }
            }
            binding.chipGroup.addView(chip)
        }
    }

    private fun showKobjectActionQuickReply(data: KusQuickReply, clickListener: QuickReplyClickListener) {
        binding.rvActions.show()
        // A new item view and adapter are built on every bind, so the nested list never starts
        // with another reply's actions.
        val actionItemView = KusKObjectActionItemView(clickListener)
        val adapter: KusAdapter = KusAdapter.createInstance(actionItemView)
        binding.rvActions.adapter = adapter
        adapter.submitList(data.listActions)
    }

    companion object {
        fun from(parent: ViewGroup): KusQuickReplyItemViewHolder {
            // Passing false for attachToParent leaves adding the row to the RecyclerView.
            val binding: KusItemQuickReplyBinding = KusItemQuickReplyBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return KusQuickReplyItemViewHolder(binding)
        }
    }
}
