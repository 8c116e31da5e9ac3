/*
 * Request body for posting a chat message; Moshi generates its JSON adapter.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChatMessageNetworkPostBody(
    val session: String,
    val body: String?,
    val payload: String?,
    val attachments: List<String>? = null
)
