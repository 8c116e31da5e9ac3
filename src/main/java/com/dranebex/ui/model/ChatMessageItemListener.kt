/*
 * Callbacks through which a chat message item reports long presses on text, image taps, attachment
 * taps and retry taps.
 */
package com.dranebex.ui.model

interface ChatMessageItemListener {
    fun onTextLongClicked(text: String?)

    fun onImageClicked(imageUrl: String?)

    fun onAttachmentClicked(chatMessage: KusUIChatMessage)

    fun onRetryClicked(tempChatMessage: KusUIChatMessage.SelfChatMessage)
}
