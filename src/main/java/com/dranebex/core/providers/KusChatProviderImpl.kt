/*
 * Implements the chat provider by passing each call to the settings, tracking-token, conversation,
 * message, user and assistant repositories, the pubnub service and the listener manager. init must
 * succeed before the live parts work: it checks chat availability, then subscribes to pubnub and
 * loads the unread count and active conversation ids that the observe methods expose as LiveData.
 * createConversation ties the pieces together: it creates the conversation, reads the customer id
 * from the response's raw JSON, stores it, subscribes to channels, then sends each message through
 * sendMessageWithAttachments. Listeners hear about created conversations, reads, satisfaction
 * submissions and customer merges, and logOut clears the in-memory state of every repository.
 */
package com.dranebex.core.providers

import androidx.lifecycle.LiveData
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.listeners.KusListenerManager
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.chat.KusAssistantRepository
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusUserRepository
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is internal; ioDispatcher defaults to Dispatchers.IO and only createConversation
 * switches to it, while every other suspend method runs on the caller's context.
 */
class KusChatProviderImpl internal constructor(
    private val moshi: Moshi,
    private val chatSettingRepository: KusChatSettingRepository,
    private val trackingTokenRepository: KusTrackingTokenRepository,
    private val conversationRepository: KusConversationRepository,
    private val chatMessagesRepository: KusChatMessageRepository,
    private val userRepository: KusUserRepository,
    private val pubnubService: KusPubnubApi,
    private val listenerManager: KusListenerManager,
    private val assistantRepository: KusAssistantRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KusChatProvider {

    override fun addChatListener(listener: KusChatListener) {
        listenerManager.addChatListener(listener)
    }

    override fun removeChatListener(listener: KusChatListener) {
        listenerManager.removeChatListener(listener)
    }

    /**
     * Drops every registered chat listener at once; logOut does not call this, so listeners
     * outlive a logout unless it is called separately.
     */
    override fun removeAllListeners() {
        listenerManager.clear()
    }

    override suspend fun isChatAvailable(): KusResult<KusChatAvailability> {
        return chatSettingRepository.isChatAvailable()
    }

    override suspend fun getChatSettings(): KusResult<KusChatSetting> {
        return chatSettingRepository.getChatSettings()
    }

    override suspend fun overrideBusinessSchedule(scheduleId: String): KusResult<KusSchedule> {
        return chatSettingRepository.fetchBusinessSchedule(scheduleId)
    }

    /**
     * Returns an Error without touching pubnub or the conversation repository when chat is
     * unavailable; otherwise it subscribes and loads the unread count and active ids, in that
     * order, before returning Success(true).
     */
    override suspend fun init(): KusResult<Boolean> {
        val isChatAvailableResult = isChatAvailable()
        // Both an Error result from the availability check and a Success carrying KUS_DISABLED
        // fail here; any other availability value lets init continue.
        if (isChatAvailableResult !is KusResult.Success || isChatAvailableResult.data == KusChatAvailability.KUS_DISABLED) {
            val error = KusApplicationException("Chat is not available")
            KusLog.kusLogError("Chat is not available")
            return KusResult.Error(error)
        }

        // brandId is null when the settings call does not succeed, and init still goes on and
        // passes that null to fetchActiveConversationIds.
        val brandId = chatSettingRepository.getChatSettings().dataOrNull?.brandId()
        pubnubService.initAndSubscribe()
        fetchUnreadCount()
        fetchActiveConversationIds(brandId)
        return KusResult.Success(true)
    }

    override fun sendPresenceActivity(presence: KusPresenceEvent) {
        pubnubService.sendPresenceActivity(presence)
    }

    override suspend fun createConversation(
        messages: List<String>,
        attachments: List<KusUploadAttachment>,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>> = withContext(ioDispatcher) {
        // An empty list returns an Error before any settings or network call, so messages.first()
        // below always has an element.
        if (messages.isNullOrEmpty()) {
            val error =
                KusApplicationException("Error while creating conversation. Cannot create conversation with empty chat message")
            return@withContext KusResult.Error(error)
        }

        val assistantId =
            chatSettingRepository.getChatSettings().dataOrNull?.assistantId()
        val brandId = chatSettingRepository.getChatSettings().dataOrNull?.brandId()
        // Only the first message's text is used to create the conversation, together with the
        // assistant and brand ids, either of which may be null.
        val createConversationResult =
            conversationRepository.createConversation(messages.first(), assistantId, brandId)
        if (createConversationResult !is KusResult.Success) {
            val error = KusApplicationException("Error while creating conversation")
            return@withContext KusResult.Error(error)
        }
        val chatMessages = mutableListOf<KusChatMessage>()
        // Blank or missing raw JSON, or any missing link in data.relationships.customer.data.id,
        // gives a null id, which skips storing the customer id and all channel subscriptions
        // below.
        val customerId =
            createConversationResult.data.rawJson?.takeIf { it.isNotBlank() }?.let {
                moshi.adapter(KusObjectBaseModel::class.java).fromJson(it)
            }?.data?.relationships?.customer?.data?.id
        if (!customerId.isNullOrBlank()) {
            trackingTokenRepository.setCustomerId(customerId)
            pubnubService.checkOrSubscribe()

            val setting = chatSettingRepository.getChatSettings().dataOrNull
            // The typing channel is subscribed only when the setting is exactly true; a missing
            // setting counts as off, and a conversation with no SHARED_CONVERSATION channel
            // subscribes nothing.
            if (setting?.showTypingIndicatorCustomerWeb == true) {
                val channel =
                    createConversationResult.data.channelInfo.data.channels?.firstOrNull {
                        it?.type == KusChannelType.SHARED_CONVERSATION.value
                    }
                channel?.name?.let { pubnubService.subscribeChannel(it) }
            }
        }

        // Each message, in list order and including the first, is sent with the same attachments,
        // the same action and isFirstMessage set to true.
        for (message in messages) {
            val chatMessageResult = sendMessageWithAttachments(
                message,
                messageAction,
                attachments,
                createConversationResult.data.id,
                isFirstMessage = true,
                lastDeflectionData = lastDeflectionData
            )
            // Failed sends are dropped from the list and the overall result stays Success; for
            // example, three messages with one failure return the conversation with two chat
            // messages.
            if (chatMessageResult is KusResult.Success) {
                chatMessages.add(chatMessageResult.data)
            }
        }

        // Listeners are told about the new conversation after all sends finish, whatever those
        // sends returned.
        listenerManager.chatProviderConversationCreated(createConversationResult.data)
        return@withContext KusResult.Success(Pair(createConversationResult.data, chatMessages))
    }

    override suspend fun fetchConversations(
        page: Int,
        pageSize: Int
    ): KusResult<List<KusConversation>> {
        // A null brandId, from a failed settings call, is passed through to the repository
        // unchanged.
        val brandId =
            chatSettingRepository.getChatSettings().dataOrNull?.brandId()
        return conversationRepository.fetchConversations(page, pageSize, brandId)
    }

    override suspend fun endConversation(conversationId: String): KusResult<KusConversation> {
        return conversationRepository.endConversation(conversationId)
    }

    override suspend fun getConversation(conversationId: String): KusResult<KusConversation> {
        return conversationRepository.getConversation(conversationId)
    }

    /**
     * Behaves exactly like getConversation; both read through
     * conversationRepository.getConversation.
     */
    override suspend fun openConversationWithId(conversationId: String): KusResult<KusConversation> {
        return conversationRepository.getConversation(conversationId)
    }

    override suspend fun fetchConversation(conversationId: String): KusResult<KusConversation> {
        return conversationRepository.fetchConversation(conversationId)
    }

    /**
     * The repository's outcome is not checked, so listeners always receive an unread count of 0
     * for this conversation once the call returns.
     */
    override suspend fun markRead(conversationId: String) {
        conversationRepository.markRead(conversationId)
        listenerManager.chatProviderUnreadCountChange(conversationId, unreadCount = 0)
    }

    private suspend fun fetchUnreadCount() {
        conversationRepository.fetchUnreadCount()
    }

    /**
     * The value comes from the repository; init's fetchUnreadCount is what loads it.
     */
    override fun observeUnreadCount(): LiveData<Int> {
        return conversationRepository.observeUnreadCount()
    }

    private suspend fun fetchActiveConversationIds(brandId: String?) {
        conversationRepository.fetchActiveConversationIds(brandId)
    }

    /**
     * Filled by fetchActiveConversationIds during init, scoped to the brand id read from settings
     * there.
     */
    override fun observeActiveConversationIds(): LiveData<Set<String>> {
        return conversationRepository.observeActiveConversationIds()
    }

    override suspend fun describeConversation(
        conversationId: String,
        customAttributes: Map<String, Any?>
    ): KusResult<Boolean> {
        val result = conversationRepository.describeConversation(
            conversationId,
            customAttributes
        )

        // Any non-success result from the repository is replaced with this fixed message, so the
        // repository's own error is not passed on.
        if (result !is KusResult.Success) {
            val error =
                KusApplicationException("Error while calling describe. Please check the custom attributes are present in Dranebex Conversation Klass")
            return KusResult.Error(error)
        }
        return KusResult.Success(true)
    }


    override suspend fun submitSatisfactionForm(
        conversationSatisfactionId: String,
        response: KusSatisfactionNetworkPostBody,
        conversationId: String
    ): KusResult<KusSatisfaction> {
        val result =
            conversationRepository.submitSatisfactionForm(
                conversationSatisfactionId,
                response,
                conversationId
            )
        // Listeners get the conversation id from the returned satisfaction, or an empty string
        // when it is null; the repository result is returned as it came, success or not.
        if (result is KusResult.Success) {
            listenerManager.chatProviderSatisfactionSubmitted(
                result.dataOrNull?.conversationId ?: "",
                result.data
            )
        }
        return result
    }

    override suspend fun fetchChatMessages(
        conversationId: String,
        page: Int,
        pageSize: Int
    ): KusResult<List<Any>> {
        return chatMessagesRepository.fetchChatMessages(conversationId, page, pageSize)
    }

    /**
     * Loads the conversation and the assistant id, uploads any attachments, then sends through the
     * assistant repository or the chat message repository; createConversation calls this for each
     * of its messages.
     */
    override suspend fun sendMessageWithAttachments(
        body: String,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>,
        conversationId: String,
        isFirstMessage: Boolean,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<KusChatMessage> {
        val getConversation = conversationRepository.getConversation(conversationId)
        val assistantId =
            chatSettingRepository.getChatSettings().dataOrNull?.assistantId()

        // An empty list skips the upload; a failed upload also gives null, so the message is still
        // sent, only without attachments.
        val uploadedAttachments = if (attachments.isNullOrEmpty()) {
            null
        } else {
            chatMessagesRepository.uploadAttachments(attachments).dataOrNull
        }


        val conversation = getConversation.dataOrNull
        // Both conditions must hold to route to the assistant; if getConversation failed,
        // conversation is null and the message takes the normal path below.
        if (assistantId != null && conversation?.isInAssistantMode == true) {
            return assistantRepository.postAssistantMessage(
                body.orEmpty(),
                messageAction,
                conversationId,
                assistantId,
                isFirstMessage,
                lastDeflectionData,
                uploadedAttachments
            )
        }

        // The normal path sends only the action's value, not the whole action, and ignores
        // isFirstMessage and lastDeflectionData.
        return chatMessagesRepository.sendMessageWithAttachment(
            body,
            messageAction?.value,
            uploadedAttachments,
            conversationId
        )
    }

    override suspend fun sendTypingStatus(
        conversationId: String,
        typingStatus: KusTypingStatus
    ): KusResult<Boolean> {
        val setting = chatSettingRepository.getChatSettings().dataOrNull
        // With settings unavailable or the web typing flag off, an Error returns at once and
        // nothing is sent.
        if (setting == null || !setting.showTypingIndicatorWeb) {
            return KusResult.Error(
                KusApplicationException("showTypingIndicatorWeb setting is disabled for this org")
            )
        }

        return chatMessagesRepository.sendTypingStatus(conversationId, typingStatus)
    }

    override suspend fun getInitialMessages(): KusResult<List<KusChatMessage>> {

        val assistantId =
            chatSettingRepository.getChatSettings().dataOrNull?.assistantId()
        // Without an assistant id from settings there is nothing to load, so this returns an Error
        // before any assistant call.
        if (assistantId == null) {
            val error = KusApplicationException("Assistant id not present")
            return KusResult.Error(error)
        }
        val assistantResult = assistantRepository.getAssistant(assistantId = assistantId)

        if (assistantResult is KusResult.Success) {
            val assistant = assistantResult.data
            // A null or blank public name falls back to the assistant's name; for example,
            // publicName "" with name "Helper" shows "Helper".
            val name = if (assistant.publicName.isNullOrBlank()) {
                assistant.name
            } else {
                assistant.publicName
            }

            // Initial messages are shown as sent by the assistant
            val sentByUser = KusUser(
                displayName = name,
                avatarUrl = assistant.avatarUrl
            )
            // Each message is changed in place, so the returned list holds the same objects with
            // sentByUser set.
            assistant.messages?.forEach { message ->
                message.sentByUser = sentByUser
            }
            return KusResult.Success(assistant.messages)
        }

        val error = KusApplicationException("Error in getting assistant initial messages")
        return KusResult.Error(error)
    }

    override suspend fun logIn(jwtToken: String): KusResult<KusIdentifiedCustomer> {
        val loginResult = userRepository.login(jwtToken)
        // The stored customer id is read after the login call, so it is compared with the id from
        // before this login could change it.
        val oldCustomerId = trackingTokenRepository.getCustomerId()

        if (loginResult is KusResult.Success) {

            // A returned id equal to the stored one, or a null id, neither updates the token store
            // nor notifies listeners; only a different id counts as a merge.
            loginResult.data.customerId?.let {
                if (it != oldCustomerId) {
                    trackingTokenRepository.setCustomerId(it)
                    listenerManager.chatProviderCustomerMerged(it)
                }
            }

            // init's result is ignored; a successful login is returned even when chat turns out to
            // be unavailable.
            init()
        }
        return loginResult
    }

    override suspend fun describeCustomer(describeAttributes: KusCustomerDescribeAttributes): KusResult<Boolean> {
        return userRepository.describeCustomer(describeAttributes)
    }

    /**
     * Not a suspend function; it only clears what is held in memory and resets pubnub, leaving
     * listeners and the settings repository untouched.
     */
    override fun logOut() {
        KusLog.kusLogDebug("Clearing all in memory data only")
        trackingTokenRepository.clear()
        conversationRepository.clear()
        chatMessagesRepository.clear()
        userRepository.clear()
        pubnubService.resetPubnub()
        assistantRepository.clear()
    }
}
