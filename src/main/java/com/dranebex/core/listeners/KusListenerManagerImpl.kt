/*
 * Fans chat events out to every registered KusChatListener, and is itself a KusChatListener, so
 * any callback made on it is relayed to all subscribers. Adding, removing and clearing change the
 * listener set under a lock on that set, while each dispatch first copies the set under the same
 * lock and then calls listeners outside it. The chatProvider methods reuse the same dispatch
 * paths, so a provider report and the matching listener callback reach subscribers in the same
 * way.
 */
package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser

/**
 * The listener set may be supplied by the caller and also serves as the monitor for every
 * synchronized block here, so code that changes it directly bypasses this locking.
 */
internal class KusListenerManagerImpl(
    private val _chatListeners: MutableSet<KusChatListener> = mutableSetOf(),
) : KusListenerManager, KusChatListener {
    // Snapshot taken under the lock so listeners can be notified without holding it
    private fun lockSafeChatListeners(): Set<KusChatListener> {
        synchronized(_chatListeners) {
            // Because dispatch works on this copy, a listener added during a dispatch first hears
            // later events, and one removed mid-dispatch still gets the event already in progress.
            return _chatListeners.toSet()
        }
    }

    override fun addChatListener(listener: KusChatListener) {
        synchronized(_chatListeners) {
            // Adding a listener already in the set leaves it unchanged, so that listener is still
            // notified once per event.
            _chatListeners.add(listener)
        }
    }

    override fun removeChatListener(listener: KusChatListener) {
        synchronized(_chatListeners) {
            _chatListeners.remove(listener)
        }
    }

    override fun clear() {
        synchronized(_chatListeners) {
            // Dispatches that already took a snapshot still finish notifying the listeners cleared
            // here.
            _chatListeners.clear()
        }
    }

    override fun onChatMessageReceived(
        conversationId: String,
        chatMessage: KusChatMessage,
    ) {
        // Listeners run on the caller's thread in the snapshot's iteration order, which for the
        // default set is registration order; if one throws, the exception leaves this method and
        // listeners later in the snapshot are not called.
        lockSafeChatListeners().onEach {
            it.onChatMessageReceived(conversationId, chatMessage)
        }
    }

    override fun onAgentIsTyping(
        conversationId: String,
        typingIndicator: KusTypingIndicator,
    ) {
        lockSafeChatListeners().onEach {
            it.onAgentIsTyping(conversationId, typingIndicator)
        }
    }

    override fun onUnreadCountChange(
        conversationId: String,
        unreadCount: Int,
    ) {
        lockSafeChatListeners().onEach {
            it.onUnreadCountChange(conversationId, unreadCount)
        }
    }

    override fun onAgentJoined(
        conversationId: String,
        agent: KusUser,
    ) {
        lockSafeChatListeners().onEach {
            it.onAgentJoined(conversationId, agent)
        }
    }

    override fun onPreviewChanged(
        conversationId: String,
        preview: KusConversationPreview,
    ) {
        lockSafeChatListeners().onEach {
            it.onPreviewChanged(conversationId, preview)
        }
    }

    override fun onConversationLastMessageAtChanged(
        conversationId: String,
        lastMessageAt: Long,
    ) {
        lockSafeChatListeners().onEach {
            it.onConversationLastMessageAtChanged(conversationId, lastMessageAt)
        }
    }

    override fun onConversationCreated(conversation: KusConversation) {
        lockSafeChatListeners().onEach {
            it.onConversationCreated(conversation)
        }
    }

    override fun onConversationEnded(conversation: KusConversation) {
        lockSafeChatListeners().onEach {
            it.onConversationEnded(conversation)
        }
    }

    override fun onConversationUnended(conversation: KusConversation) {
        lockSafeChatListeners().onEach {
            it.onConversationUnended(conversation)
        }
    }

    override fun onCustomerMerged(customerId: String) {
        lockSafeChatListeners().onEach {
            it.onCustomerMerged(customerId)
        }
    }

    override fun onSatisfactionEventReceived(
        conversationId: String,
        satisfaction: KusSatisfaction,
    ) {
        lockSafeChatListeners().onEach {
            it.onSatisfactionEventReceived(conversationId, satisfaction)
        }
    }

    override fun chatProviderConversationCreated(conversation: KusConversation) {
        // Provider-reported creations take the same path as a direct onConversationCreated call,
        // so subscribers cannot tell them apart.
        onConversationCreated(conversation)
    }

    override fun chatProviderUnreadCountChange(conversationId: String, unreadCount: Int) {
        onUnreadCountChange(conversationId, unreadCount)
    }

    override fun chatProviderSatisfactionSubmitted(conversationId: String, satisfaction: KusSatisfaction) {
        onSatisfactionEventReceived(conversationId, satisfaction)
    }

    override fun chatProviderCustomerMerged(newCustomerId: String) {
        onCustomerMerged(newCustomerId)
    }

    override fun onAssistantEnded(conversation: KusConversation) {
        lockSafeChatListeners().onEach {
            it.onAssistantEnded(conversation)
        }
    }

    override fun onConversationMerged(source: KusConversation, target: KusConversation) {
        lockSafeChatListeners().onEach {
            it.onConversationMerged(source, target)
        }
    }
}
