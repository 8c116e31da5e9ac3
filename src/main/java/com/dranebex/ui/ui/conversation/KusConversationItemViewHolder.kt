/*
 * Binds one KusUIConversation to a row of the conversation list. from inflates the row without
 * attaching it to the parent, as RecyclerView expects, and bind sets every view on each call, so a
 * recycled row keeps nothing from the item it showed before.
 */
package com.dranebex.ui.ui.conversation

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.chat.AttachmentPreview
import com.dranebex.core.models.chat.TextPreview
import com.dranebex.ui.databinding.KusItemConversationBinding
import com.dranebex.ui.model.KusUIConversation

/**
 * A row of the conversation list: avatar, title, last message, time since it and unread count.
 */
class KusConversationItemViewHolder private constructor(
    val binding: KusItemConversationBinding
) : RecyclerView.ViewHolder(binding.root) {

    interface ConversationItemListener {
        fun onClick(conversation: KusUIConversation)
    }

    companion object {
        fun from(parent: ViewGroup) = KusConversationItemViewHolder(
            KusItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    fun bind(data: KusUIConversation, listener: ConversationItemListener, lifecycleOwner: LifecycleOwner) {
        binding.conversationAvatarView.setAvatarView(data.user?.displayName, data.user?.avatarUrl)
        // The user's display name wins over the conversation title; with no user, the title shows.
        binding.tvConversationTitle.text = data.user?.displayName ?: data.title
        binding.tvConversationMessage.text = when (val preview = data.preview) {
            is TextPreview -> preview.text
            is AttachmentPreview -> "\uD83D\uDCCE"
            // With no preview, the title fills the message line as well.
            null -> data.title
        }
        binding.tvTimestamp.text = data.timeSinceLastMessage
        binding.unreadCountBubble.setCount(data.unreadMessageCount)
        // The listener gets the bound item itself, and each rebind replaces the click listener
        // that was set before.
        binding.root.setOnClickListener { listener.onClick(data) }
    }
}
