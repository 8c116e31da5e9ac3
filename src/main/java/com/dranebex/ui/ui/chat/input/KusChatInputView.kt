/*
 * Arranges the message field, the send and attach buttons, and a horizontal thumbnail list in a
 * vertical layout. Nothing reacts to input until setListener is called. setListener wires the
 * field and buttons to the listener and creates the thumbnail adapter. Until then, setAttachments
 * only toggles the list's visibility.
 */
package com.dranebex.ui.ui.chat.input

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusChatInputBarLayoutBinding
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * The chat screen's input bar: the message field, the attach and send buttons, and the
 * thumbnails of the files about to be sent.
 */
class KusChatInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /** What the chat screen does with the user's input. */
    interface Listener : ThumbnailClickListener {
        fun textChanged(text: String?)
        fun sendClicked()
        fun attachClicked()
    }

    /**
     * Inflated with attach set to true, so the layout's views become children of this
     * LinearLayout.
     */
    private val binding = KusChatInputBarLayoutBinding.inflate(LayoutInflater.from(context), this, true)
    private var adapter: KusAdapter? = null

    init {
        orientation = VERTICAL
    }

    val text: String
        get() = binding.etTypeMessage.text.toString()

    fun setListener(listener: Listener) {
        // Fires after every edit, including setText and clear, so programmatic changes also reach
        // the listener.
        binding.etTypeMessage.doAfterTextChanged { listener.textChanged(it?.toString()) }
        binding.btnSendMessage.setOnClickListener { listener.sendClicked() }
        binding.ivAttachment.setOnClickListener { listener.attachClicked() }
        // Image and document thumbnails share the listener, so a remove tap reaches removeClicked.
        adapter = KusAdapter.createInstance(KusImageThumbnailItemView(listener), KusDocumentThumbnailItemView(listener))
        binding.rvThumbnailAttachment.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        binding.rvThumbnailAttachment.adapter = adapter
    }

    fun setText(text: String?) {
        binding.etTypeMessage.setText(text)
    }

    fun clear() {
        binding.etTypeMessage.text?.clear()
    }

    fun setSendEnabled(enabled: Boolean) {
        binding.btnSendMessage.isEnabled = enabled
        // A disabled send button is dimmed to 40% opacity.
        binding.btnSendMessage.alpha = if (enabled) 1f else 0.4f
    }

    fun setAttachments(files: List<KusThumbnailFile>) {
        adapter?.submitList(files)
        // An empty list removes the thumbnail strip entirely.
        if (files.isEmpty()) binding.rvThumbnailAttachment.remove() else binding.rvThumbnailAttachment.show()
    }
}
