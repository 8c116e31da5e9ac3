/*
 * Declares the assistant chat operations: loading an assistant by id and posting a message to a
 * conversation, each wrapped in a KusResult, plus a clear method.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction

internal interface KusAssistantRepository {

    suspend fun getAssistant(assistantId: String): KusResult<KusAssistant>

    /**
     * Because conversationId follows the defaulted messageAction, callers that skip messageAction
     * must pass the later arguments by name.
     */
    suspend fun postAssistantMessage(
        body: String,
        messageAction: KusMessageAction? = null,
        conversationId: String,
        assistantId: String,
        isInitialMessage: Boolean = false,
        lastDeflectionData: KusKbLastDeflectionData? = null,
        attachments: List<KusChatAttachment>? = null,
    ): KusResult<KusChatMessage>


    fun clear()
}
