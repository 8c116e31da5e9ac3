/*
 * Holds one chat message's fields. Body, direction and creation time have no defaults, so callers
 * must always supply them.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.chat.KusUser

/**
 * id and attachment are var, so they can be reassigned after construction. importedAt and
 * timetoken are nullable but default to zero, not null.
 */
data class KusSplitChatMessage(
    var id: String = "",
    val trackingId: String? = null,
    val body: String?,
    val direction: KusChatMessageDirection,
    val createdAt: Long,
    val importedAt: Long? = 0,
    val conversationId: String = "",
    val sentByUser: KusUser? = null,
    var attachment: KusChatAttachment? = null,
    val type: KusUiChatMessageType = KusUiChatMessageType.TEXT,
    val timetoken: Long? = 0L,
    val template: KusMessageTemplate? = null
)
