/*
 * Holds a required lock reason and a locked flag that defaults to true.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusConversationEndNetworkPostBody(
    val locked: Boolean = true,
    val lockReason: String
)
