/*
 * Holds one snapshot of the chat screen's state: messages, local self messages, end and merge
 * status, satisfaction, typing indicator and quick reply.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatSatisfaction

/**
 * Every field has a default, so copy() can replace one part at a time.
 */
data class ChatUiData(
    val chatMessages: List<KusUIChatMessage>? = null,
    val localMessages: List<KusUIChatMessage.SelfChatMessage>? = null,
    val isChatEnded: Boolean? = false,
    val conversationMergeId: String? = null,
    val satisfaction: KusUIChatSatisfaction? = null,
    val typingIndicator: KusTypingIndicator? = null,
    val quickReply: KusQuickReply? = null,
)
