/*
 * Internal contract for registering, removing and clearing chat listeners, and for letting the
 * chat provider report conversation creation, unread counts, satisfaction submissions and customer
 * merges.
 */
package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction

internal interface KusListenerManager {
    fun addChatListener(listener: KusChatListener)
    fun removeChatListener(listener: KusChatListener)
    fun clear()
    fun chatProviderConversationCreated(conversation: KusConversation)
    fun chatProviderUnreadCountChange(conversationId: String, unreadCount: Int)
    fun chatProviderSatisfactionSubmitted(conversationId: String, satisfaction: KusSatisfaction)
    fun chatProviderCustomerMerged(newCustomerId: String)
}
