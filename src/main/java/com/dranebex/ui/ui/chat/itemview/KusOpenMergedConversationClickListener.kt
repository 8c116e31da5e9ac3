/*
 * The chat screen implements this by reopening itself on the given conversation id.
 */
package com.dranebex.ui.ui.chat.itemview

/**
 * Opens the conversation that the one on screen was merged into.
 */
internal interface KusOpenMergedConversationClickListener {
    fun openMergedConversation(conversationId: String)
}
