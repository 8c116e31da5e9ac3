/*
 * Declares the callbacks a chat observer implements to hear about conversation events: messages,
 * agent typing and joining, unread counts, previews, last-message times, conversation lifecycle,
 * customer merges and satisfaction events. Most callbacks name the conversation by its id string,
 * while lifecycle callbacks receive the whole conversation object.
 */
package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser

interface KusChatListener {
    fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage)

    fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator)

    fun onUnreadCountChange(conversationId: String, unreadCount: Int)

    fun onAgentJoined(conversationId: String, agent: KusUser)

    fun onPreviewChanged(conversationId: String, preview: KusConversationPreview)

    fun onConversationLastMessageAtChanged(conversationId: String, lastMessageAt: Long)

    fun onConversationCreated(conversation: KusConversation)

    fun onConversationEnded(conversation: KusConversation)

    fun onConversationUnended(conversation: KusConversation)

    fun onCustomerMerged(customerId: String)

    fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction)

    fun onAssistantEnded(conversation: KusConversation)

    /**
     * Receives both conversations involved in a merge, passed as source first and target second.
     */
    fun onConversationMerged(source: KusConversation, target: KusConversation)
}
