/*
 * A channel's status, read and written by Moshi as "active" or "inactive".
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.Json

enum class KusChannelStatus {
    @Json(name = "active")
    ACTIVE,
    @Json(name = "inactive")
    INACTIVE
}
