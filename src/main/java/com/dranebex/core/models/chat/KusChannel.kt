/*
 * Holds one chat channel's name, type and status, mapped to JSON through Moshi.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChannel(
    val name: String,
    val type: String,
    val status: KusChannelStatus
)
