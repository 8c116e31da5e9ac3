package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusAssistantInitNetworkPostBody
import com.dranebex.core.models.chat.KusAssistantMessageNetworkPostBody
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Assistants are fetched once per id; their dialog and node go with each message posted to them.
 */
internal class KusAssistantRepositoryImpl(
    private val service: KusClientChatApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KusAssistantRepository {

    private val assistants = ConcurrentHashMap<String, KusAssistant>()

    override suspend fun getAssistant(assistantId: String): KusResult<KusAssistant> =
        withContext(ioDispatcher) {
            try {
                val assistant = assistants[assistantId]
                    ?: service.getAssistant(KusAssistantInitNetworkPostBody(assistantId))
                        .also { assistants[assistantId] = it }
                KusResult.Success(assistant)
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching assistant", e)
                KusResult.Error(e)
            }
        }

    override suspend fun postAssistantMessage(
        body: String,
        messageAction: KusMessageAction?,
        conversationId: String,
        assistantId: String,
        isInitialMessage: Boolean,
        lastDeflectionData: KusKbLastDeflectionData?,
        attachments: List<KusChatAttachment>?,
    ): KusResult<KusChatMessage> = withContext(ioDispatcher) {
        try {
            val assistant = getAssistant(assistantId).dataOrNull
            val postBody = KusAssistantMessageNetworkPostBody(
                assistant = assistantId,
                dialog = assistant?.dialog,
                node = assistant?.node,
                // The first message of a conversation carries the greeting the customer saw.
                initialMessages = if (isInitialMessage) assistant?.getInitialMessages() else null,
                session = conversationId,
                body = body,
                lastDeflection = lastDeflectionData,
                payload = messageAction?.value,
                attachments = attachments?.map { it.id }
            )
            KusResult.Success(service.postAssistantMessage(postBody))
        } catch (e: Exception) {
            KusLog.kusLogError("Error while posting assistant message", e)
            KusResult.Error(e)
        }
    }

    override fun clear() {
        assistants.clear()
    }
}
