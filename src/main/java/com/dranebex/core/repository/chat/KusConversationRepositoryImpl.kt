package com.dranebex.core.repository.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationCreateNetworkPostBody
import com.dranebex.core.models.chat.KusConversationDescribeNetworkPostBody
import com.dranebex.core.models.chat.KusConversationEndNetworkPostBody
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Conversations come from the chat API and are cached by id; every cached conversation's
 * CONVERSATION channel is subscribed, so its events reach KusPubnubListener.
 */
internal class KusConversationRepositoryImpl(
    private val service: KusClientChatApi,
    private val pubnubService: KusPubnubApi,
    private val userRepository: KusUserRepository,
    private val chatSettingRepository: KusChatSettingRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KusConversationRepository {

    private val conversations = ConcurrentHashMap<String, KusConversation>()
    private val unreadCounts = ConcurrentHashMap<String, Int>()
    private val unreadCount = MutableLiveData(0)
    private val activeIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val activeConversationIds = MutableLiveData<Set<String>>(emptySet())

    override suspend fun createConversation(
        message: String,
        assistantId: String?,
        brandId: String?
    ): KusResult<KusConversation> = request("creating conversation") {
        service.createConversation(KusConversationCreateNetworkPostBody(message, assistantId, brandId))
            .also { addOrReplace(it) }
    }

    override suspend fun fetchConversations(
        page: Int,
        pageSize: Int,
        brandId: String?
    ): KusResult<List<KusConversation>> = request("fetching conversations") {
        service.getAllConversations(page = page, pageSize = pageSize)
            .filter { brandId == null || it.brandId == brandId }
            .map { transformConversation(it).also(::addOrReplace) }
    }

    override suspend fun endConversation(conversationId: String): KusResult<KusConversation> =
        request("ending conversation") {
            val conversation = service.endConversation(
                conversationId,
                KusConversationEndNetworkPostBody(lockReason = "customer_ended")
            )
            transformConversation(conversation).also(::markConversationEnded)
        }

    override suspend fun getConversation(conversationId: String): KusResult<KusConversation> =
        conversations[conversationId]?.let { KusResult.Success(it) } ?: fetchConversation(conversationId)

    override suspend fun fetchConversation(conversationId: String): KusResult<KusConversation> =
        request("fetching conversation $conversationId") {
            transformConversation(service.getConversationById(conversationId)).also(::addOrReplace)
        }

    override suspend fun markRead(conversationId: String) {
        val channel = getConversation(conversationId).dataOrNull?.channelName(KusChannelType.CONVERSATION)
        pubnubService.storeReadReceipt(channel)
        unreadCounts[conversationId] = 0
        conversations[conversationId]?.unreadMessageCount = 0
        publishUnreadCount()
    }

    override suspend fun fetchUnreadCount() {
        pubnubService.fetchUnreadCountMap().forEach { (id, count) ->
            if (id != null) {
                unreadCounts[id] = count ?: 0
                conversations[id]?.unreadMessageCount = count ?: 0
            }
        }
        publishUnreadCount()
    }

    override fun observeUnreadCount(): LiveData<Int> = unreadCount

    override suspend fun fetchActiveConversationIds(brandId: String?) {
        val result = request("fetching active conversations") {
            service.getActiveConversations(page = 1, pageSize = ACTIVE_PAGE_SIZE)
                .filter { brandId == null || it.brandId == brandId }
        }
        if (result is KusResult.Success) {
            result.data.forEach { addOrReplace(transformConversation(it)) }
        }
    }

    override fun observeActiveConversationIds(): LiveData<Set<String>> = activeConversationIds

    override suspend fun describeConversation(
        conversationId: String,
        customAttributes: Map<String, Any?>?
    ): KusResult<KusConversation> = request("describing conversation") {
        val custom = customAttributes.orEmpty().filterValues { it != null }.mapValues { it.value!! }
        service.describeConversation(conversationId, KusConversationDescribeNetworkPostBody(custom))
        getConversation(conversationId).dataOrNull!!
    }

    override suspend fun submitSatisfactionForm(
        conversationSatisfactionId: String,
        response: KusSatisfactionNetworkPostBody,
        conversationId: String
    ): KusResult<KusSatisfaction> = request("submitting satisfaction") {
        service.submitSatisfactionForm(conversationSatisfactionId, response).apply {
            this.conversationId = this.conversationId ?: conversationId
        }
    }

    override fun incrementUnreadCountInMap(conversationId: String): Int =
        unreadCounts.merge(conversationId, 1, Int::plus)!!.also { publishUnreadCount() }

    override fun addOrReplace(conversation: KusConversation) {
        conversations[conversation.id] = conversation
        pubnubService.subscribeChannel(conversation.channelName(KusChannelType.CONVERSATION))
        synchronized(activeIds) { // a change and its post together, so no older copy is posted last
            if (conversation.isConversationClosed()) activeIds.remove(conversation.id) else activeIds.add(conversation.id)
            activeConversationIds.postValue(activeIds.toSet())
        }
    }

    override suspend fun transformConversation(conversation: KusConversation): KusConversation {
        val cached = conversations[conversation.id]
        conversation.unreadMessageCount = unreadCounts[conversation.id] ?: 0
        conversation.users = cached?.users
        if (conversation.preview == null) conversation.preview = cached?.preview
        if (conversation.mergedTo == null) conversation.mergedTo = cached?.mergedTo
        if (conversation.users == null) {
            conversation.users = conversation.responders.orEmpty()
                .mapNotNull { userRepository.getUser(it).dataOrNull }.toSet()
        }
        return conversation
    }

    override fun markConversationEnded(conversation: KusConversation) {
        if (!conversation.isConversationClosed()) conversation.lockedAt = System.currentTimeMillis()
        conversations[conversation.id] = conversation
        synchronized(activeIds) {
            activeIds.remove(conversation.id)
            activeConversationIds.postValue(activeIds.toSet())
        }
    }

    override suspend fun reopenConversation(conversationId: String): KusResult<KusConversation> {
        val result = fetchConversation(conversationId)
        val conversation = result.dataOrNull ?: return result
        if (conversation.isConversationClosed()) {
            return KusResult.Error(KusApplicationException("Conversation $conversationId is still ended"))
        }
        return result
    }

    override fun clear() {
        conversations.clear()
        unreadCounts.clear()
        unreadCount.postValue(0)
        synchronized(activeIds) {
            activeIds.clear()
            activeConversationIds.postValue(emptySet())
        }
    }

    private fun publishUnreadCount() {
        unreadCount.postValue(unreadCounts.values.sum())
    }

    private fun KusConversation.channelName(type: KusChannelType): String? =
        channelInfo.data.channels.firstOrNull { it.type == type.value }?.name

    private suspend fun <T> request(what: String, block: suspend () -> T): KusResult<T> =
        withContext(ioDispatcher) {
            try {
                KusResult.Success(block())
            } catch (e: Exception) {
                KusLog.kusLogError("Error while $what", e)
                KusResult.Error(e)
            }
        }

    private companion object {
        const val ACTIVE_PAGE_SIZE = 100
    }
}
