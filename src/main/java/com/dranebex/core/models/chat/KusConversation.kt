/*
 * Holds one conversation as Moshi reads it from JSON. The properties marked Transient are left out
 * of JSON and keep their defaults until the app sets them. isConversationClosed and
 * isConversationDeleted turn the nullable lockedAt and deleted values into plain yes-or-no
 * answers.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusConvoPreview
import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusConversation(
    @Transient var id: String = "",
    @KusConvoPreview var preview: KusConversationPreview? = null,
    val trackingId: String?,
    val responders: List<String>? = null,
    @KusOptionalDate var lastMessageAt: Long? = 0,
    @KusOptionalDate val createdAt: Long? = 0,
    @KusOptionalDate var lockedAt: Long?,
    var lockedByCustomer: Boolean? = null,
    var lockReason: String? = null,
    val satisfaction: KusConversationCSAT?,
    @Transient var unreadMessageCount: Int = 0,
    @Transient var users: Set<KusUser>? = null,
    @Json(name = "pubnub")
    val channelInfo: KusChannelInfo,
    var rawJson: String? = null,
    val isInAssistantMode: Boolean = false,
    @Json(name = "deleted") val isDeleted: Boolean? = false,
    @Json(name = "brand")
    var brandId: String?,
    @Transient var mergedTo: String? = null,
) {
    /**
     * Closed means a positive lockedAt; null is treated as 0L, so lockedAt = null or 0 reads as
     * open.
     */
    fun isConversationClosed(): Boolean {
        return (lockedAt ?: 0L) > 0L
    }

    /**
     * A null deleted flag counts as not deleted.
     */
    fun isConversationDeleted(): Boolean {
        return isDeleted ?: false
    }
}
