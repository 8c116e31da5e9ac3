package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment

internal interface KusChatMessageRepository {

    suspend fun fetchChatMessages(conversationId: String, page: Int, pageSize: Int): KusResult<List<Any>>

    suspend fun transformMessage(conversationId: String, chatMessage: KusChatMessage): KusResult<KusChatMessage>

    suspend fun sendMessageWithAttachment(
        message: String?,
        payload: String?,
        attachments: List<KusChatAttachment>?,
        conversationId: String
    ): KusResult<KusChatMessage>

    suspend fun uploadAttachments(attachments: List<KusUploadAttachment>?): KusResult<List<KusChatAttachment>>

    suspend fun sendTypingStatus(conversationId: String, typingStatus: KusTypingStatus): KusResult<Boolean>

    suspend fun markAsDelivered(conversationId: String, messages: List<KusChatMessage>): KusResult<Boolean>

    suspend fun markNewAgentMessagesDelivered()

    fun clear()
}
