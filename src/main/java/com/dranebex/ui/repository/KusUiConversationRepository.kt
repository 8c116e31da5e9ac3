/*
 * Declares the contract for the conversation list: fetching and observing all conversations,
 * creating one, and updating single fields such as read state, preview, unread count and
 * last-message time by conversation id. Merges and clearing also go through it.
 */
package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser

internal interface KusUiConversationRepository {
    suspend fun fetchConversations()
    fun observeConversations(): LiveData<KusResult<List<KusConversation>>>
    /**
     * Elements may be null here, unlike the chat message repository's version, so code bridging
     * the two must handle null entries.
     */
    suspend fun createConversation(
        messages: List<String?>,
        attachments: List<KusUploadAttachment?>,
        messageAction: KusMessageAction? = null,
        lastDeflectionData: KusKbLastDeflectionData? = null
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>>

    suspend fun markRead(conversationId: String)
    suspend fun addOrReplace(conversation: KusConversation)
    /**
     * The result is nullable, so null is a separate outcome from any KusResult value.
     */
    suspend fun addAgent(conversationId: String, agent: KusUser): KusResult<KusConversation>?
    suspend fun updatePreview(conversationId: String, preview: KusConversationPreview)
    suspend fun updateUnreadCount(conversationId: String, unreadCount: Int)
    suspend fun updateLastMessageAt(conversationId: String, lastMessageAt: Long)
    /**
     * This one is a suspend function, while the chat message repository's onConversationMerged is
     * not.
     */
    suspend fun onConversationMerged(source: KusConversation, target: KusConversation)
    fun clear()
}
