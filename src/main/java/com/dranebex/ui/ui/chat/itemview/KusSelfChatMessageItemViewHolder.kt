/*
 * Fills one RecyclerView row for a chat message sent by the current user, which is either Markdown
 * text, a document attachment or an image. bind first picks the content path from the message
 * type, then sets the timestamp line, then dims or restores the content and shows or hides the
 * retry text according to the send state. The text and the attachment block share the same row, so
 * each content path sets which of the two is visible. User actions go to the
 * ChatMessageItemListener passed to bind: long press on text, attachment click, image click and
 * retry. Rows are created only through from, because the constructor is private.
 */
package com.dranebex.ui.ui.chat.itemview

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusItemSelfChatMessageBinding
import com.dranebex.ui.model.ChatMessageItemListener
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageState
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.utils.extensions.getColorFromAttr
import com.dranebex.ui.utils.extensions.messageTimeStampText
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.helpers.KusFileUtil
import androidx.recyclerview.widget.RecyclerView
import io.noties.markwon.Markwon

class KusSelfChatMessageItemViewHolder private constructor(
    val binding: KusItemSelfChatMessageBinding
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Types outside the three handled ones change no content views. The timestamp and state steps
     * below still run for every message.
     */
    fun bind(data: KusUIChatMessage.SelfChatMessage, clickListener: ChatMessageItemListener) {
        when (data.type) {
            KusUiChatMessageType.TEXT -> updateTextForMessage(data, clickListener)
            KusUiChatMessageType.ATTACHMENT -> updateAttachmentDetailsForMessage(data, clickListener)
            KusUiChatMessageType.IMAGE_LINK -> updateImageForMessage(data.message, clickListener)
            else -> {
                //no-op
            }
        }

        // Timestamp handling
        data.createdAt?.let { createdAt ->
            binding.tvTimestamp.show()
            // For attachments, the formatted file size comes before the time, joined by a bullet.
            // For example, a contentLength of 2048 shows a short size string such as about 2 kB,
            // then the time. A null length is formatted as 0.
            binding.tvTimestamp.text =
                if (data.type == KusUiChatMessageType.ATTACHMENT) "${
                    Formatter.formatFileSize(
                        itemView.context,
                        data.attachment?.contentLength ?: 0L
                    )
                } • ${createdAt.messageTimeStampText(itemView.context)}"
                else
                    createdAt.messageTimeStampText(itemView.context)
        } ?: binding.tvTimestamp.remove()


        // Alpha is set on both tvMessage and the attachment root, whichever one is visible. States
        // not listed here keep the alpha and error view left by the previous bind.
        when (data.state) {
            KusUIChatMessageState.SENDING -> {
                binding.tvErrorMessage.remove()
                binding.tvMessage.alpha = 0.5f
                binding.attachmentLayout.root.alpha = 0.5f
            }

            KusUIChatMessageState.FAILED -> {
                binding.tvErrorMessage.show()
                binding.tvErrorMessage.setOnClickListener {
                    // The retry callback receives the whole message, not only its text.
                    clickListener.onRetryClicked(data)
                }
                binding.tvMessage.alpha = 0.5f
                binding.attachmentLayout.root.alpha = 0.5f
            }

            KusUIChatMessageState.SENT -> {
                binding.tvErrorMessage.remove()
                binding.tvMessage.alpha = 1f
                binding.attachmentLayout.root.alpha = 1f
            }

            else -> {
                //no-op
            }
        }
    }

    private fun updateTextForMessage(
        data: KusUIChatMessage.SelfChatMessage,
        clickListener: ChatMessageItemListener
    ) {
        // Shows the text view and removes the attachment block, which a recycled row may still
        // show from an earlier image or document message.
        hideAttachmentLayout()
        data.message?.trim()?.let {
            // The message is trimmed and then rendered as Markdown into tvMessage.
            Markwon.create(itemView.context).setMarkdown(binding.tvMessage, it)
        }

        // This flag is shared by the long-click and touch listeners below. Each bind creates a new
        // one.
        var isLongClick = false
        // This is read after the Markdown rendering, so a long press passes the displayed text
        // rather than the raw Markdown source.
        val renderedText = binding.tvMessage.text.toString()

        binding.tvMessage.setOnLongClickListener {
            clickListener.onTextLongClicked(renderedText)
            isLongClick = true
            true
        }

        // After a long press, the finger-up event is consumed, so the view does not also treat the
        // release as a tap. A new press resets the flag. All other events go to the view's normal
        // handling, which is what fires the long-click listener.
        binding.tvMessage.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP && isLongClick) {
                isLongClick = false
                true
            } else {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    isLongClick = false
                }
                v.onTouchEvent(event)
            }
        }
    }

    private fun updateAttachmentDetailsForMessage(
        data: KusUIChatMessage.SelfChatMessage,
        clickListener: ChatMessageItemListener
    ) {
        // A content type starting with "image" is shown inline from attachment.link. Any other
        // type is shown as a named file row with an icon for its type. A null attachment leaves
        // the views unchanged.
        data.attachment?.let { attachment ->
            if (attachment.contentType.startsWith("image"))
                updateImageForMessage(attachment.link, clickListener)
            else {
                showDocumentAttachmentLayout()
                binding.attachmentLayout.ivAttachmentType.setImageDrawable(
                    KusFileUtil.getFileTypeDrawable(attachment.contentType, itemView.context)
                )
                binding.attachmentLayout.tvAttachmentName.text = attachment.name.trim()
                binding.attachmentLayout.tvAttachmentName.setOnClickListener {
                    clickListener.onAttachmentClicked(data)
                }
            }
        }
    }

    private fun updateImageForMessage(imageUrl: String?, clickListener: ChatMessageItemListener) {
        showImageAttachmentLayout()
        // The request shows a placeholder while loading and an error icon on failure. The image is
        // centre-cropped with 30-pixel rounded corners.
        Glide.with(binding.root)
            .load(imageUrl)
            .error(R.drawable.ic_kus_error_outline)
            .placeholder(R.drawable.ic_kus_image_placeholder)
            .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(30)))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The error icon is centred on a surface-variant background instead of being
                    // cropped like a photo.
                    binding.attachmentLayout.imageAttachment.scaleType = ImageView.ScaleType.CENTER
                    binding.attachmentLayout.imageAttachmentLayout.setBackgroundColor(
                        itemView.context.getColorFromAttr(R.attr.kusColorSurfaceVariant)
                    )
                    // Returning false lets Glide still put the error drawable into the image view.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable?>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // This undoes the centred layout and background that a failed load on this
                    // recycled row may have set.
                    binding.attachmentLayout.imageAttachment.scaleType =
                        ImageView.ScaleType.CENTER_CROP
                    binding.attachmentLayout.imageAttachmentLayout.setBackgroundColor(
                        Color.TRANSPARENT
                    )
                    return false
                }
            }).into(binding.attachmentLayout.imageAttachment)

        binding.attachmentLayout.imageAttachment.setOnClickListener {
            // The URL passed on may be null, as it comes straight from the caller.
            clickListener.onImageClicked(imageUrl)
        }
    }

    private fun hideAttachmentLayout() = with(binding) {
        tvMessage.show()
        attachmentLayout.root.remove()
    }

    private fun showAttachmentLayout() = with(binding) {
        tvMessage.remove()
        attachmentLayout.root.show()
    }

    /**
     * Image messages hide the file name and type icon and show only the image container.
     */
    private fun showImageAttachmentLayout() {
        showAttachmentLayout()
        binding.attachmentLayout.tvAttachmentName.remove()
        binding.attachmentLayout.ivAttachmentType.remove()
        binding.attachmentLayout.imageAttachmentLayout.show()
    }

    private fun showDocumentAttachmentLayout() {
        showAttachmentLayout()
        binding.attachmentLayout.tvAttachmentName.show()
        // The underline flag is added with a bitwise or, so binding the same row again leaves the
        // flags unchanged.
        binding.attachmentLayout.tvAttachmentName.paintFlags =
            binding.attachmentLayout.tvAttachmentName.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.attachmentLayout.ivAttachmentType.show()
        binding.attachmentLayout.imageAttachmentLayout.remove()

        // Only document attachments set this bubble background on the attachment root.
        binding.attachmentLayout.root.setBackgroundResource(R.drawable.kus_self_chat_message_bubble)
    }

    companion object {
        fun from(parent: ViewGroup): KusSelfChatMessageItemViewHolder {
            // The row is inflated without attaching it to the parent, because RecyclerView adds
            // item views itself.
            val binding = KusItemSelfChatMessageBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return KusSelfChatMessageItemViewHolder(binding)
        }
    }
}
