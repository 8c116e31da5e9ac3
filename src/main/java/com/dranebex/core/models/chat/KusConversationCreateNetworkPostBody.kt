/*
 * Holds a required title plus optional assistant and brand strings, defaulting to null.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusConversationCreateNetworkPostBody(
    val title: String,
    val assistant: String? = null,
    val brand: String? = null
)
