/*
 * Maps a core conversation to a UI model, defaulting missing times to zero and deriving display
 * fields.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusUser
import com.dranebex.ui.utils.extensions.getConversationTimestamp

data class KusUIConversation(
    val id: String,
    val title: String?,
    val preview: KusConversationPreview?,
    val createdAt: Long,
    val timeSinceLastMessage: String?,
    val lastMessageAt: Long?,
    val hasEnded: Boolean,
    val unreadMessageCount: Int,
    val user: KusUser?
)

/**
 * hasEnded holds only for a positive lockedAt; with no lastMessageAt, the timestamp text stays
 * null while lastMessageAt becomes 0; title defaults to an empty string, not null.
 */
internal fun KusConversation.toUIConversation(user: KusUser?, title: String? = ""): KusUIConversation {
    return KusUIConversation(
        this.id,
        title,
        this.preview,
        this.createdAt ?: 0,
        this.lastMessageAt?.getConversationTimestamp(),
        this.lastMessageAt ?: 0,
        (this.lockedAt ?: 0) > 0,
        this.unreadMessageCount,
        user
    )
}
