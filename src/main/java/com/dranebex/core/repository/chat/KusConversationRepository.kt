package com.dranebex.core.repository.chat

import androidx.lifecycle.LiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody

/**
 * The customer's conversations, kept in memory once fetched, with their unread counts.
 */
internal interface KusConversationRepository {
    suspend fun createConversation(message: String, assistantId: String?, brandId: String?): KusResult<KusConversation>
    suspend fun fetchConversations(page: Int, pageSize: Int, brandId: String?): KusResult<List<KusConversation>>
    suspend fun endConversation(conversationId: String): KusResult<KusConversation>
    /** The cached conversation, fetched when it is not cached yet. */
    suspend fun getConversation(conversationId: String): KusResult<KusConversation>
    suspend fun fetchConversation(conversationId: String): KusResult<KusConversation>
    suspend fun markRead(conversationId: String)
    suspend fun fetchUnreadCount()
    fun observeUnreadCount(): LiveData<Int>
    suspend fun fetchActiveConversationIds(brandId: String?)
    fun observeActiveConversationIds(): LiveData<Set<String>>
    suspend fun describeConversation(conversationId: String, customAttributes: Map<String, Any?>?): KusResult<KusConversation>
    suspend fun submitSatisfactionForm(
        conversationSatisfactionId: String,
        response: KusSatisfactionNetworkPostBody,
        conversationId: String
    ): KusResult<KusSatisfaction>
    /** Adds one to the conversation's unread count and returns the new count. */
    fun incrementUnreadCountInMap(conversationId: String): Int
    fun addOrReplace(conversation: KusConversation)
    /** Gives a conversation from a realtime event the state that the cache holds for it. */
    suspend fun transformConversation(conversation: KusConversation): KusConversation
    fun markConversationEnded(conversation: KusConversation)
    suspend fun reopenConversation(conversationId: String): KusResult<KusConversation>
    fun clear()
}
