/*
 * Satisfaction record keyed by id; Moshi leaves the @Transient properties out of JSON conversion,
 * so only id and rawJson take part.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusSatisfaction(
    val id: String,
    var rawJson: Any? = null,
    @Transient
    var timetoken: Long = 0,
    @Transient
    val response: KusSatisfactionResponse? = null,
    @Transient
    val form: KusSatisfactionForm? = null,
    @Transient
    var conversationId: String? = null,
)
