/*
 * Moshi maps the wire values "in" and "out" to these constants.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.Json

/**
 * Who sent a message: the customer (in) or the team (out).
 */
enum class KusChatMessageDirection {
    @Json(name = "in")
    CUSTOMER,
    @Json(name = "out")
    AGENT
}
