/*
 * Typing event for a conversation; user is @Transient, so JSON omits it, and status defaults to
 * TYPING_UNKNOWN.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusTypingIndicator(
    val conversationId: String,
    val userId: String,
    @Transient
    val user: KusUser? = null,
    val status: KusTypingStatus = KusTypingStatus.TYPING_UNKNOWN
)
