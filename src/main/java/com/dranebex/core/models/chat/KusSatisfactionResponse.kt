/*
 * Holds a satisfaction response with optional status, answers and rating, and a scheduled time
 * that defaults to 0L rather than null.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusSatisfactionResponse(
    var status: KusSatisfactionStatus? = null,
    val answers: List<KusSatisfactionAnswer>? = null,
    var rating: Int? = null,
    @KusOptionalDate
    val scheduledFor: Long? = 0L
)
