/*
 * Holds one chat message as decoded from JSON by a Moshi adapter, including its raw payload and
 * template. Fields marked @Transient are left out of JSON and keep their defaults until app code
 * fills them.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusDate
import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonClass
import kotlin.jvm.Transient

/**
 * Moshi generates this class's adapter. Absent keys take the constructor defaults. direction is
 * non-null with no default, so JSON lacking it fails to parse. createdAt and importedAt go through
 * the adapters tied to their KusDate and KusOptionalDate annotations.
 */
@JsonClass(generateAdapter = true)
data class KusChatMessage(
    var id: String = "",
    val trackingId: String? = null,
    val body: String?,
    val direction: KusChatMessageDirection,
    val directionType: String?,
    @KusDate
    val createdAt: Long = 0,
    val truncated: Boolean? = false,
    @KusOptionalDate val importedAt: Long? = 0,
    @Transient
    var conversationId: String = "",
    @Transient
    var sentById: String? = null,
    @Transient
    var sentByUser: KusUser? = null,
    @Transient
    val campaignId: String? = "",
    var attachmentIds: List<String>? = null,
    @Transient
    var attachments: List<KusChatAttachment>? = null,
    var rawJson: Any? = null,
    @Transient
    var pubnubTimetoken: Long? = 0,
    var template: KusMessageTemplate?,
    val lang: String?
)
