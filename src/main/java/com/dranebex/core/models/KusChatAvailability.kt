/*
 * Moshi reads and writes each constant under its lowercase @Json name, so "offline" becomes
 * KUS_OFFLINE.
 */
package com.dranebex.core.models

import com.squareup.moshi.Json

/**
 * Whether chat is open; the off-hours mode of the chat settings names the state used outside
 * business hours.
 */
enum class KusChatAvailability {
    @Json(name = "online")
    KUS_ONLINE,
    @Json(name = "offline")
    KUS_OFFLINE,
    @Json(name = "disabled")
    KUS_DISABLED
}
