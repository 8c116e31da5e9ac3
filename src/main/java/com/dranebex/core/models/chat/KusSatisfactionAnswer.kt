/*
 * Pairs an id with its answer text; both are required, non-null strings.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusSatisfactionAnswer(
    val id: String,
    val answer: String,
)
