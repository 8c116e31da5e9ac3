/*
 * Binds a team member's message to its row according to the message type. Text is rendered as
 * markdown. Image links and image attachments go through showImage, which loads them with Glide.
 * Other attachments show the file name instead. Each branch sets the visibility of the text and
 * attachment views itself, because a recycled holder keeps whatever the previous message left.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusItemOtherChatMessageBinding
import com.dranebex.ui.model.ChatMessageItemListener
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.utils.extensions.messageTimeStampText
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import io.noties.markwon.Markwon

/**
 * A message from the team: the sender's avatar, the text (markdown), an image or an attachment,
 * and the time.
 */
class KusOtherChatMessageItemViewHolder private constructor(
    val binding: KusItemOtherChatMessageBinding
) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun from(parent: ViewGroup) = KusOtherChatMessageItemViewHolder(
            KusItemOtherChatMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    fun bind(data: KusUIChatMessage.OtherChatMessage, clickListener: ChatMessageItemListener, lifecycleOwner: LifecycleOwner) {
        binding.agentAvatar.setAvatarView(data.user?.displayName, data.user?.avatarUrl)
        // A missing createdAt removes the timestamp rather than leaving a stale one in place.
        data.createdAt?.let { binding.tvTimestamp.apply { text = it.messageTimeStampText(context); show() } }
            ?: binding.tvTimestamp.remove()
        val attachments = binding.attachmentLayout
        when (data.type) {
            KusUiChatMessageType.TEXT -> {
                attachments.root.remove()
                binding.tvMessage.show()
                // A new Markwon instance is built on every bind. The text is trimmed, and null
                // becomes empty.
                Markwon.create(itemView.context).setMarkdown(binding.tvMessage, data.message?.trim().orEmpty())
                // Returns true to consume the long press. The rendered text, not the raw markdown,
                // is passed on.
                binding.tvMessage.setOnLongClickListener {
                    clickListener.onTextLongClicked(binding.tvMessage.text.toString())
                    true
                }
            }
            KusUiChatMessageType.IMAGE_LINK -> showImage(data.message, clickListener)
            KusUiChatMessageType.ATTACHMENT -> {
                val attachment = data.attachment
                // Only a content type starting with "image", such as image/jpeg, is shown inline.
                // A null attachment falls through to the file-name branch and shows no name.
                if (attachment != null && attachment.contentType.startsWith("image")) {
                    showImage(attachment.link, clickListener)
                } else {
                    binding.tvMessage.remove()
                    attachments.root.show()
                    attachments.imageAttachmentLayout.remove()
                    attachments.tvAttachmentName.apply { text = attachment?.name?.trim(); show() }
                    // The tap passes the whole message so the listener can read the attachment
                    // link.
                    attachments.tvAttachmentName.setOnClickListener { clickListener.onAttachmentClicked(data) }
                }
            }
        }
    }

    /**
     * Hides the text and name views and shows the image area. A failed load shows the error icon,
     * and a tap reports the URL, which may be null.
     */
    private fun showImage(url: String?, clickListener: ChatMessageItemListener) {
        binding.tvMessage.remove()
        binding.attachmentLayout.root.show()
        binding.attachmentLayout.tvAttachmentName.remove()
        binding.attachmentLayout.ivAttachmentType.remove()
        binding.attachmentLayout.imageAttachmentLayout.show()
        Glide.with(binding.root).load(url).placeholder(R.drawable.ic_kus_image_placeholder)
            .error(R.drawable.ic_kus_error_outline).into(binding.attachmentLayout.imageAttachment)
        binding.attachmentLayout.imageAttachment.setOnClickListener { clickListener.onImageClicked(url) }
    }
}
