/*
 * Body object holding one required assistant string under the key assistant.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusAssistantInitNetworkPostBody(
    val assistant: String
)
