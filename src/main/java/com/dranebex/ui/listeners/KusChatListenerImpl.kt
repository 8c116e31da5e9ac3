/*
 * Receives chat events through the KusChatListener callbacks and passes them to the conversation
 * and chat-message repositories. When some repository calls return false, it shows an in-app or
 * satisfaction notification instead. Most callbacks launch a coroutine on the shared scope and
 * return at once, while onAgentIsTyping, onCustomerMerged and the logging-only callbacks run on
 * the caller's thread. Each event gets its own coroutine on Dispatchers.Default, so work from
 * separate events can overlap and finish in any order; only the steps inside one coroutine are
 * ordered. Ended, unended and assistant-ended events share addOrReplace.
 */
package com.dranebex.ui.listeners

import android.content.Context

import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.Dranebex
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.utils.helpers.KusNotificationService

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * By default, job is a SupervisorJob and scope runs on Dispatchers.Default, so an exception in one
 * launched coroutine does not cancel the scope or the other coroutines. A caller can pass its own
 * job and scope to control or cancel this work.
 */
internal class KusChatListenerImpl(
    private val conversationRepository: KusUiConversationRepository,
    private val chatMessageRepository: KusUiChatMessageRepository,
    val chatProvider: KusChatProvider,
    private val context: Context,
    private val job: CompletableJob = SupervisorJob(),
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)
) : KusChatListener {
    override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) {
        scope.launch {
            // Only agent-direction messages are handled; a message with any other direction is
            // dropped without touching the repositories.
            when (chatMessage.direction) {
                KusChatMessageDirection.AGENT -> {
                    val addedMessage =
                        chatMessageRepository.addOrIgnoreChatMessage(conversationId, chatMessage)
                    // The notification appears only when addOrIgnoreChatMessage returns false and
                    // the message has a sender. A true return or a null sentByUser shows nothing.
                    if (!addedMessage && chatMessage.sentByUser != null) {
                        KusNotificationService.showInAppNotification(
                            chatMessage = chatMessage,
                            context = context
                        )
                    }
                }
                else -> {
                    // do nothing
                }
            }
        }
    }

    override fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) {
        // This call is made directly rather than in the scope, so the typing update runs on
        // whichever thread delivers the callback.
        chatMessageRepository.updateAgentTyping(conversationId, typingIndicator)
    }

    override fun onUnreadCountChange(conversationId: String, unreadCount: Int) {
        scope.launch {
            conversationRepository.updateUnreadCount(conversationId, unreadCount)
        }
    }

    override fun onAgentJoined(conversationId: String, agent: KusUser) {
        KusLog.kusLogDebug("onAgentUpdate $conversationId $agent")
        scope.launch {
            val result = conversationRepository.addAgent(
                conversationId = conversationId,
                agent = agent
            )
            // Only a Success result carries a conversation to pass on to the message repository;
            // any other result is ignored without logging.
            when (result) {
                is KusResult.Success -> {
                    chatMessageRepository.updateIfCurrentConversation(conversation = result.data)
                }
                else -> {
                    // do nothing
                }
            }
        }
    }

    override fun onPreviewChanged(conversationId: String, preview: KusConversationPreview) {
        scope.launch {
            conversationRepository.updatePreview(conversationId, preview)
        }
    }

    override fun onConversationLastMessageAtChanged(conversationId: String, lastMessageAt: Long) {
        scope.launch {
            conversationRepository.updateLastMessageAt(conversationId, lastMessageAt)
        }
    }

    override fun onConversationCreated(conversation: KusConversation) {
        KusLog.kusLogDebug("onConversationCreated $conversation")
    }

    override fun onConversationEnded(conversation: KusConversation) {
        KusLog.kusLogDebug("onConversationEnded $conversation")
        addOrReplace(conversation)
    }

    override fun onConversationUnended(conversation: KusConversation) {
        KusLog.kusLogDebug("onConversationUnended $conversation")
        addOrReplace(conversation)
    }

    override fun onCustomerMerged(customerId: String) {
        KusLog.kusLogDebug("onCustomerMerged $customerId")
        // The ONLINE presence event is sent only while Dranebex reports the app is not in the
        // background; otherwise the merge is only logged.
        if (!Dranebex.isBackground) {
            chatProvider.sendPresenceActivity(KusPresenceEvent.ONLINE)
        }
    }

    override fun onSatisfactionEventReceived(
        conversationId: String,
        satisfaction: KusSatisfaction
    ) {
        KusLog.kusLogDebug("onSatisfactionEventReceived $satisfaction")
        scope.launch {
            val isUpdated =
                chatMessageRepository.onSatisfactionReceived(conversationId, satisfaction)
            // When onSatisfactionReceived returns false, the satisfaction is shown as a
            // notification instead, using the org user taken from the same repository.
            if (isUpdated.not()) {
                KusNotificationService.showSatisfactionNotification(
                    conversationId = conversationId,
                    orgAsUser = chatMessageRepository.getOrgAsUser(),
                    satisfaction = satisfaction,
                    context = context
                )
            }
        }
    }

    override fun onAssistantEnded(conversation: KusConversation) {
        KusLog.kusLogDebug("onConversationUpdated $conversation")
        addOrReplace(conversation)
    }

    override fun onConversationMerged(source: KusConversation, target: KusConversation) {
        KusLog.kusLogDebug("onConversationMerged source: $source target: $target")
        scope.launch {
            // Both merges run in one coroutine, so the message repository finishes its merge
            // before the conversation repository starts.
            chatMessageRepository.onConversationMerged(source = source, target = target)
            conversationRepository.onConversationMerged(source = source, target = target)
        }
    }

    private fun addOrReplace(conversation: KusConversation) {
        scope.launch {
            // Because both calls share one coroutine, the current-conversation refresh runs only
            // after addOrReplace has completed.
            conversationRepository.addOrReplace(conversation)
            chatMessageRepository.updateIfCurrentConversation(conversation = conversation)
        }
    }
}
