/*
 * Request body carrying one delivered flag that defaults to true.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusDeliveredNetworkPostBody(
        val delivered: Boolean = true
)
