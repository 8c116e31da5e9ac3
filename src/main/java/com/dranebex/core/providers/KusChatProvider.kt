/*
 * Declares the chat contract as suspend calls: setup, login with a JWT, fetching and creating
 * conversations and messages, typing and presence, satisfaction forms, read state and customer or
 * conversation descriptions. Most calls return a KusResult. Unread count and active conversation
 * ids are exposed as LiveData for observation rather than as one-off results.
 */
package com.dranebex.core.providers

import androidx.lifecycle.LiveData
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.pubnub.KusPresenceEvent

interface KusChatProvider {

    suspend fun init(): KusResult<Boolean>

    /**
     * Registers a listener; removeChatListener drops a single one and removeAllListeners clears
     * every registered listener.
     */
    fun addChatListener(listener: KusChatListener)

    fun removeChatListener(listener: KusChatListener)

    fun removeAllListeners()

    suspend fun logIn(jwtToken: String): KusResult<KusIdentifiedCustomer>

    fun logOut()

    suspend fun getInitialMessages(): KusResult<List<KusChatMessage>>

    suspend fun getChatSettings(): KusResult<KusChatSetting>

    /**
     * Pages with page and pageSize; elements are typed Any, so callers must check each item's type
     * before use.
     */
    suspend fun fetchChatMessages(
        conversationId: String,
        page: Int,
        pageSize: Int
    ): KusResult<List<Any>>

    suspend fun fetchConversations(page: Int, pageSize: Int): KusResult<List<KusConversation>>

    suspend fun fetchConversation(conversationId: String): KusResult<KusConversation>

    /**
     * The conversation with that id, from memory or else from the server.
     */
    suspend fun openConversationWithId(conversationId: String): KusResult<KusConversation>

    suspend fun isChatAvailable(): KusResult<KusChatAvailability>

    suspend fun getConversation(conversationId: String): KusResult<KusConversation>

    /**
     * Message texts and attachments are passed as separate lists; messageAction and
     * lastDeflectionData default to null so callers may omit them. The result pairs the
     * conversation with a list of messages.
     */
    suspend fun createConversation(
        messages: List<String>,
        attachments: List<KusUploadAttachment>,
        messageAction: KusMessageAction? = null,
        lastDeflectionData: KusKbLastDeflectionData? = null
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>>

    suspend fun endConversation(conversationId: String): KusResult<KusConversation>

    suspend fun sendTypingStatus(
        conversationId: String,
        typingStatus: KusTypingStatus
    ): KusResult<Boolean>

    /**
     * Not suspending and returns nothing, so callers get no result to check.
     */
    fun sendPresenceActivity(presence: KusPresenceEvent)

    suspend fun submitSatisfactionForm(
        conversationSatisfactionId: String,
        response: KusSatisfactionNetworkPostBody,
        conversationId: String
    ): KusResult<KusSatisfaction>

    /**
     * Returns Unit rather than a KusResult, so the outcome is not reported to the caller.
     */
    suspend fun markRead(conversationId: String)

    /**
     * Exposed as LiveData so UI code can observe changes instead of polling.
     */
    fun observeUnreadCount(): LiveData<Int>

    fun observeActiveConversationIds(): LiveData<Set<String>>

    suspend fun describeCustomer(describeAttributes: KusCustomerDescribeAttributes): KusResult<Boolean>

    suspend fun describeConversation(
        conversationId: String,
        customAttributes: Map<String, Any?>
    ): KusResult<Boolean>

    /**
     * isFirstMessage defaults to false and lastDeflectionData to null; messageAction has no
     * default and must be passed, even as null.
     */
    suspend fun sendMessageWithAttachments(
        body: String,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>,
        conversationId: String,
        isFirstMessage: Boolean = false,
        lastDeflectionData: KusKbLastDeflectionData? = null
    ): KusResult<KusChatMessage>

    suspend fun overrideBusinessSchedule(scheduleId: String): KusResult<KusSchedule>
}
