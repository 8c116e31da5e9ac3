/*
 * Holds the body posted with a satisfaction submission: optional answers, rating and submitted
 * time, each defaulting to null.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusSatisfactionNetworkPostBody(
    val answers: List<KusSatisfactionAnswer>? = null,
    var rating: Int? = null,
    @KusOptionalDate
    val submittedAt: Long? = null,
)
