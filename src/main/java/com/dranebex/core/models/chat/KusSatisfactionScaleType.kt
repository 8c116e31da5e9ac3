/*
 * The kind of satisfaction scale, read by Moshi from its lowercase @Json name.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.Json

enum class KusSatisfactionScaleType {
    @Json(name = "emoji")
    EMOJI,
    @Json(name = "thumb")
    THUMB,
    @Json(name = "number")
    NUMBER
}
