/*
 * Models chat messages for display as a sealed base with an id and an optional attachment, split
 * into the customer's own messages, messages from others, and knowledge-base deflection prompts.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle

/**
 * Sealed, so a when over the three variants below needs no else branch.
 */
sealed class KusUIChatMessage(
    open val id: String,
    open val attachment: KusChatAttachment? = null
) {

    /**
     * state is the only var, so it can be changed in place after creation; it starts as SENT.
     */
    data class SelfChatMessage(
        override val id: String,
        val message: String?,
        val createdAt: Long? = 0L,
        val lastMessageAt: Long? = 0L,
        val type: KusUiChatMessageType,
        override val attachment: KusChatAttachment? = null,
        var state: KusUIChatMessageState = KusUIChatMessageState.SENT,
        val timetoken: Long? = 0L
    ) : KusUIChatMessage(id, attachment)

    data class OtherChatMessage(
        override val id: String,
        val message: String?,
        val createdAt: Long?,
        val lastMessageAt: Long? = 0L,
        val user: KusUser?,
        val type: KusUiChatMessageType,
        override val attachment: KusChatAttachment? = null,
        val timetoken: Long? = 0L
    ) : KusUIChatMessage(id, attachment)

    data class KbDeflectChatMessage(
        override val id: String,
        val message: String?,
        val articles: List<KusKbArticle>?,
        val followupText: String?,
        val user: KusUser?
    ) : KusUIChatMessage(id)
}
