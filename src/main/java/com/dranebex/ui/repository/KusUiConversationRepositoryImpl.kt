package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.providers.KusChatProvider
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The conversation list shown on screen: fetched from the chat provider, then kept up to date by
 * the realtime events, newest message first.
 */
internal class KusUiConversationRepositoryImpl(
    private val chatProvider: KusChatProvider
) : KusUiConversationRepository {

    private val mutex = Mutex()
    private val conversations = mutableMapOf<String, KusConversation>()
    private val conversationsLiveData = MutableLiveData<KusResult<List<KusConversation>>>()

    override suspend fun fetchConversations() {
        conversationsLiveData.postValue(KusResult.Loading)
        when (val result = chatProvider.fetchConversations(1, PAGE_SIZE)) {
            is KusResult.Success -> mutex.withLock {
                conversations.clear()
                result.data.forEach { conversations[it.id] = it }
                publish()
            }
            is KusResult.Error -> conversationsLiveData.postValue(result)
            KusResult.Loading -> Unit
        }
    }

    override fun observeConversations(): LiveData<KusResult<List<KusConversation>>> = conversationsLiveData

    override suspend fun createConversation(
        messages: List<String?>,
        attachments: List<KusUploadAttachment?>,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>> {
        val result = chatProvider.createConversation(
            messages.filterNotNull(), attachments.filterNotNull(), messageAction, lastDeflectionData
        )
        if (result is KusResult.Success) addOrReplace(result.data.first)
        return result
    }

    override suspend fun markRead(conversationId: String) {
        chatProvider.markRead(conversationId)
        update(conversationId) { it.unreadMessageCount = 0 }
    }

    override suspend fun addOrReplace(conversation: KusConversation) = mutex.withLock {
        conversations[conversation.id] = conversation
        publish()
    }

    override suspend fun addAgent(conversationId: String, agent: KusUser): KusResult<KusConversation>? =
        update(conversationId) { it.users = it.users.orEmpty() + agent }?.let { KusResult.Success(it) }

    override suspend fun updatePreview(conversationId: String, preview: KusConversationPreview) {
        update(conversationId) { it.preview = preview }
    }

    override suspend fun updateUnreadCount(conversationId: String, unreadCount: Int) {
        update(conversationId) { it.unreadMessageCount = unreadCount }
    }

    override suspend fun updateLastMessageAt(conversationId: String, lastMessageAt: Long) {
        update(conversationId) { it.lastMessageAt = lastMessageAt }
    }

    override suspend fun onConversationMerged(source: KusConversation, target: KusConversation) = mutex.withLock {
        conversations[source.id] = source
        conversations[target.id] = target
        publish()
    }

    override fun clear() {
        conversations.clear()
        conversationsLiveData.postValue(KusResult.Success(emptyList()))
    }

    private suspend fun update(conversationId: String, change: (KusConversation) -> Unit): KusConversation? =
        mutex.withLock {
            val conversation = conversations[conversationId] ?: chatProvider.getConversation(conversationId).dataOrNull
            conversation?.also {
                change(it)
                conversations[conversationId] = it
                publish()
            }
        }

    private fun publish() {
        conversationsLiveData.postValue(
            KusResult.Success(conversations.values.sortedByDescending { it.lastMessageAt ?: 0L })
        )
    }

    private companion object {
        const val PAGE_SIZE = 100
    }
}
