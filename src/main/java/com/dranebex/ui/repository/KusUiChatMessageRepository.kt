/*
 * Declares the contract a chat screen uses for one conversation: observing and fetching its
 * messages, tracking the current conversation, sending text with attachments, creating
 * conversations, agent typing state and satisfaction ratings. Results come back wrapped in
 * KusResult, either as suspend return values or as LiveData streams that callers observe.
 */
package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.ui.model.KusSplitChatMessage

internal interface KusUiChatMessageRepository {

    /**
     * Elements are typed as Any, so observers must check each item's type themselves before
     * rendering it.
     */
    suspend fun observeChatMessages(conversationId: String): LiveData<KusResult<List<Any>>>
    suspend fun fetchChatMessages(conversationId: String)
    suspend fun getInitialMessages(): List<KusSplitChatMessage>
    suspend fun getOrgAsUser(): KusUser?
    fun observeAgentTypingIndicator(conversationId: String): LiveData<KusTypingIndicator?>
    fun onConversationMerged(source: KusConversation, target: KusConversation)
    suspend fun setCurrentConversationFromId(conversationId: String)
    fun getCurrentConversationLiveData(): LiveData<KusResult<KusConversation>>
    suspend fun fetchCurrentConversation(conversationId: String): KusResult<KusConversation>
    suspend fun updateIfCurrentConversation(conversation: KusConversation)
    /**
     * Message text and attachments are both nullable, and messageAction and lastDeflectionData
     * default to null, so callers can send just the fields they have.
     */
    suspend fun sendMessageWithAttachment(
        message: String?,
        messageAction: KusMessageAction? = null,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        lastDeflectionData: KusKbLastDeflectionData? = null
    ): KusResult<KusChatMessage>
    suspend fun addOrIgnoreChatMessage(
        conversationId: String,
        chatMessage: KusChatMessage
    ): Boolean

    /**
     * Element types here are non-null, while the conversation repository's createConversation
     * accepts nullable elements. The result pairs the new conversation with a list of chat
     * messages.
     */
    suspend fun createConversation(
        messages: List<String>,
        attachments: List<KusUploadAttachment>,
        messageAction: KusMessageAction? = null,
        lastDeflectionData: KusKbLastDeflectionData? = null
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>>
    /**
     * Not a suspend function, so it can be called outside a coroutine.
     */
    fun isValidConversationId(id: String): Boolean
    suspend fun onSatisfactionReceived(
        conversationId: String,
        satisfaction: KusSatisfaction
    ): Boolean

    /**
     * The satisfaction record id is passed separately from the conversation id.
     */
    suspend fun submitSatisfactionRating(
        conversationSatisfactionId: String,
        rating: Int,
        conversationId: String
    ): KusResult<KusSatisfaction>

    fun updateAgentTyping(conversationId: String, typingIndicator: KusTypingIndicator)
    fun clear()
}
