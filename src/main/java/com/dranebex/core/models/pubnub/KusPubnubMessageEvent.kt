/*
 * Decoded message event pairing a required name with an optional eventType.
 */
package com.dranebex.core.models.pubnub

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusPubnubMessageEvent(
    val name: KusPubnubMessageEventType,
    val eventType: KusPubnubMessageEventType?
)
