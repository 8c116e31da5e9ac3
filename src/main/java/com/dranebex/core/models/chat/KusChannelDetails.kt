/*
 * Groups a list of channels under one channel group name for JSON mapping.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChannelDetails(
    val channelGroup: String,
    val channels: List<KusChannel>
)
