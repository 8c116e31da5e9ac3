/*
 * Turns PubNub subscribe callbacks into chat events. Signals and messages are decoded into typing,
 * chat-message, conversation, satisfaction and merge events, and most of them update the
 * repositories and notify the listener manager. The handlers do their repository work in
 * coroutines launched into one shared scope, which is built from a SupervisorJob, so a failing
 * child does not cancel its siblings. The conversation id is taken as the text after the last dash
 * in the channel name. Once clear cancels the scope, coroutines launched into it are cancelled at
 * once.
 */
package com.dranebex.core.network.services

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dranebex.core.listeners.KusListenerManagerImpl
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.AttachmentPreview
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.TextPreview
import com.dranebex.core.models.pubnub.KusPubnubMessageEventType
import com.dranebex.core.models.pubnub.asChatMessage
import com.dranebex.core.models.pubnub.asConversation
import com.dranebex.core.models.pubnub.asKusConversationMergeData
import com.dranebex.core.models.pubnub.asSatisfaction
import com.dranebex.core.models.pubnub.asTypingStatus
import com.dranebex.core.models.pubnub.getMessageEvent
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusUserRepository
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Supplying a custom scope detaches it from the job and dispatcher parameters, and clear then
 * cancels only that scope.
 */
internal class KusPubnubListener(
    private val chatMessageRepository: KusChatMessageRepository,
    private val conversationRepository: KusConversationRepository,
    private val userRepository: KusUserRepository,
    private val trackingTokenRepository: KusTrackingTokenRepository,
    private val pubnubApi: KusPubnubApi,
    private val listenerManager: KusListenerManagerImpl,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val job: CompletableJob = SupervisorJob(),
    private val scope: CoroutineScope = CoroutineScope(defaultDispatcher + job)
) : SubscribeCallback.BaseSubscribeCallback() {
    /**
     * Only typing-started and typing-ended signals are forwarded. The lookup and the notification
     * run in a launched coroutine, so the callback returns at once and the surrounding try does
     * not catch failures inside that coroutine.
     */
    override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        try {
            val isTyping = pnSignalResult.asTypingStatus()
            when (isTyping) {
                KusTypingStatus.USER_TYPING_STARTED, KusTypingStatus.USER_TYPING_ENDED -> {
                    scope.launch(defaultDispatcher) {
                        // For example, the channel "chat-42" yields "42", and a channel with no
                        // dash yields its whole name.
                        val conversationId =
                            pnSignalResult.channel.split("-").last()
                        // Signals without a publisher are dropped.
                        val userId = pnSignalResult.publisher ?: return@launch
                        // If the user lookup fails, the indicator is still sent with a null user.
                        val user = userRepository.getUser(userId).dataOrNull
                        val kusTypingIndicator = KusTypingIndicator(
                            conversationId,
                            userId,
                            user,
                            isTyping
                        )
                        listenerManager.onAgentIsTyping(conversationId, kusTypingIndicator)
                    }
                }
                else -> {
                    // Do nothing
                }
            }
        } catch (e: Exception) {
            KusLog.kusLogError("Error while handling pubnub signal event", e)
        }
    }

    override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        KusLog.kusLogPubnub("Pubnub Status callback : $pnStatus")
    }

    override fun uuid(pubnub: PubNub, objectEvent: PNUUIDMetadataResult) {
        KusLog.kusLogPubnub("Pubnub objects callback : $objectEvent")
    }

    override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        KusLog.kusLogPubnub("Pubnub messageAction callback : $pnMessageActionResult")
    }

    override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
        KusLog.kusLogPubnub("Pubnub presence callback : $pnPresenceEventResult")
    }

    /**
     * Dispatch is by event name, so a message without a recognised event falls to the else branch.
     * Received messages are handled in a coroutine because onMessageReceived suspends, while the
     * other handlers run here and launch their own coroutines.
     */
    override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        KusLog.kusLogPubnub("Pubnub message callback : $pnMessageResult")
        try {
            when (pnMessageResult.getMessageEvent()?.name) {
                KusPubnubMessageEventType.AGENT_MESSAGE_RECEIVED, KusPubnubMessageEventType.USER_MESSAGE_RECEIVED -> {
                    scope.launch(defaultDispatcher) {
                        onMessageReceived(pnMessageResult)
                    }
                }
                KusPubnubMessageEventType.CONVERSATION_ENDED -> {
                    onConversationEnded(pnMessageResult)
                }
                KusPubnubMessageEventType.SESSION_UPDATE -> {
                    onSessionUpdate(pnMessageResult)
                }
                KusPubnubMessageEventType.CSAT -> onSatisfactionEventReceived(pnMessageResult)
                KusPubnubMessageEventType.ASSISTANT_ENDED -> onAssistantEnded(pnMessageResult)
                KusPubnubMessageEventType.CONVERSATION_MERGED -> onConversationMerged(
                    pnMessageResult
                )
                else -> {
                    /* Do nothing */
                }
            }
        } catch (e: Exception) {
            KusLog.kusLogError("Error while handling pubnub message event", e)
        }
    }

    /**
     * Steps run in this order: transform the payload, notify the message listener, then the
     * preview listener, then the unread-count listener, update the stored conversation, and
     * finally send the delivered receipt for agent messages.
     */
    internal suspend fun onMessageReceived(pnMessageResult: PNMessageResult) {
        withContext(defaultDispatcher) {
            val conversationId = pnMessageResult.channel.split("-").last()
            // Payloads that do not decode as a chat message end processing quietly.
            val messageObject = pnMessageResult.asChatMessage() ?: return@withContext
            // An Error or Loading result stops everything, so no listener hears about the message.
            val chatMessage =
                when (
                    val result =
                        chatMessageRepository.transformMessage(conversationId, messageObject)
                ) {
                    is KusResult.Success -> result.data
                    is KusResult.Error, KusResult.Loading -> return@withContext
                }

            // Notify chat message listener
            listenerManager.onChatMessageReceived(
                conversationId,
                chatMessage
            )

            // Notify preview listener
            val newPreview = if (!chatMessage.attachments.isNullOrEmpty())
                // Attachments take precedence over the text body, and a null body previews as "-".
                AttachmentPreview(chatMessage.direction)
            else
                TextPreview(chatMessage.body ?: "-")
            listenerManager.onPreviewChanged(conversationId, newPreview)

            // Notify unread count listener
            var incrementedCount: Int? = null
            // Only agent messages raise the unread count, and the repository returns the new value
            // that is passed to the listener.
            if (chatMessage.direction == KusChatMessageDirection.AGENT) {
                incrementedCount =
                    conversationRepository.incrementUnreadCountInMap(conversationId)
                listenerManager.onUnreadCountChange(conversationId, incrementedCount)
            }

            // The conversation fields, the last-message timestamp listener and the agent-joined
            // check run only when the lookup succeeds. The delivered receipt below is sent either
            // way.
            conversationRepository.getConversation(conversationId).apply {
                if (this is KusResult.Success) {
                    val conversation = this.data
                    // The unread count is overwritten only when it was incremented above, which
                    // means only for agent messages.
                    incrementedCount?.let {
                        conversation.unreadMessageCount = it
                    }
                    conversation.preview = newPreview
                    conversation.lastMessageAt = chatMessage.createdAt

                    listenerManager.onConversationLastMessageAtChanged(
                        conversationId,
                        chatMessage.createdAt
                    )

                    // The users are copied into a mutable set so membership can be tested.
                    // onAgentJoined fires only when the sender is not already in that set, by
                    // equality.
                    chatMessage.sentByUser?.let { user ->
                        val users = when (conversation.users) {
                            null -> mutableSetOf()
                            else -> conversation.users?.toMutableSet()
                        } ?: mutableSetOf()

                        if (!users.contains(user)) {
                            listenerManager.onAgentJoined(conversationId, user)
                            users.add(user)
                            conversation.users = users
                        }
                    }

                    // The conversation is saved even when only the preview and timestamp changed.
                    conversationRepository.addOrReplace(conversation)
                }
            }

            // Process delivered receipt
            if (chatMessage.direction == KusChatMessageDirection.AGENT) {
                // Agent messages are marked delivered only after the conversation has been
                // updated.
                listOf(chatMessage).let {
                    chatMessageRepository.markAsDelivered(conversationId, it)
                }
            }
        }
    }

    /**
     * The listener is notified before the repository marks the conversation ended, so listeners
     * still see it as it was before that step.
     */
    private fun onConversationEnded(pnMessageResult: PNMessageResult) {
        KusLog.kusLogDebug("on conversation ended event received")

        pnMessageResult.asConversation()?.let {
            scope.launch {
                val conversation = conversationRepository.transformConversation(it)
                listenerManager.onConversationEnded(conversation)

                //Marking conversation as Ended
                conversationRepository.markConversationEnded(conversation)
            }
        }
    }

    /**
     * The handler walks data.changes. If attributes.lockedAt has the op "remove", it reopens the
     * conversation named by the top-level id and stops. Otherwise it reads
     * relationships.customer.after.data.id as the merged customer. Any missing object along these
     * paths throws, and the catch below drops the whole update.
     */
    private fun onSessionUpdate(pnMessageResult: PNMessageResult) {
        try {
            /**
             * This is an ugly hack to read JSON objects of unknown and varying structure and types.
             */
            val sessionObject = pnMessageResult.message as JsonObject
            val dataObject: JsonObject = sessionObject.getAsJsonObject("data")
            val changesObject: JsonObject = dataObject.getAsJsonObject("changes")

            if (changesObject.getAsJsonObject("attributes").has("lockedAt")) {
                val lockedAt: JsonElement =
                    changesObject.getAsJsonObject("attributes").getAsJsonObject("lockedAt").get("op")
                if (lockedAt.asString == "remove") {
                    val id: JsonElement = sessionObject.get("id")
                    id.asString?.let { conversationId -> reopenConversation(conversationId) }
                    return
                }
            }

            val relationshipsObject: JsonObject = changesObject.getAsJsonObject("relationships")
            val customer: JsonElement =
                relationshipsObject.getAsJsonObject("customer").getAsJsonObject("after")
                    .getAsJsonObject("data").get("id")
            customer.asString?.let { id -> onCustomerMerged(id) }
        } catch (e: Exception) {
            KusLog.kusLogError("Exception while converting PNMessageResult asMergedCustomerId", e)
        }
    }

    /**
     * One coroutine runs the steps in sequence: store the customer id, re-initialise and
     * resubscribe, then notify listeners.
     */
    private fun onCustomerMerged(customerId: String) {
        scope.launch {
            trackingTokenRepository.setCustomerId(customerId)
            pubnubApi.initAndSubscribe()
            listenerManager.onCustomerMerged(customerId)
        }
    }

    /**
     * Listeners hear only about a successful reopen. Errors and loading are ignored.
     */
    private fun reopenConversation(conversationId: String) {
        scope.launch {
            when (val result = conversationRepository.reopenConversation(conversationId)) {
                is KusResult.Success -> listenerManager.onConversationUnended(result.data)
                else -> {/*Do nothing */
                }
            }
        }
    }

    /**
     * The conversation id is read from the channel here, outside the coroutine, and an undecodable
     * payload is skipped.
     */
    private fun onSatisfactionEventReceived(pnMessageResult: PNMessageResult) {
        val conversationId = pnMessageResult.channel.split("-").last()
        pnMessageResult.asSatisfaction()?.let {
            scope.launch {
                listenerManager.onSatisfactionEventReceived(conversationId, it)
            }
        }
    }

    /**
     * Here the transformed conversation is saved before the listener is notified, the reverse of
     * the order used for a conversation ended event.
     */
    private fun onAssistantEnded(pnMessageResult: PNMessageResult) {
        KusLog.kusLogDebug("on assistant ended event received")
        pnMessageResult.asConversation()?.let {
            scope.launch {
                conversationRepository.transformConversation(it).apply {
                    conversationRepository.addOrReplace(this)
                    listenerManager.onAssistantEnded(this)
                }
            }
        }
    }

    /**
     * Both source and target ids must be present, and both conversations must load, or the event
     * is dropped.
     */
    private fun onConversationMerged(pnMessageResult: PNMessageResult) {
        KusLog.kusLogDebug("on conversation merged event received")

        pnMessageResult.asKusConversationMergeData()?.let { data ->
            val sourceId = data.relationships?.source?.data?.id ?: return
            val targetId = data.relationships?.target?.data?.id ?: return

            scope.launch {
                val sourceConversation =
                    conversationRepository.getConversation(sourceId).dataOrNull ?: return@launch
                val targetConversation =
                    conversationRepository.getConversation(targetId).dataOrNull ?: return@launch
                // mergedTo is set on the loaded source object only and is not written back through
                // addOrReplace here.
                sourceConversation.mergedTo = targetId

                listenerManager.onConversationMerged(sourceConversation, targetConversation)
            }
        }
    }

    /**
     * Cancels in-flight handlers, and later callbacks that launch into this scope do no work.
     */
    fun clear() = scope.cancel()
}
