/*
 * Wraps the channel details under a single data field, the outermost object.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChannelInfo(
    val data: KusChannelDetails
)
