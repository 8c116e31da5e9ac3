/*
 * Moshi maps each constant to its hyphenated @Json name, so sendTypingStatus serializes
 * CUST_TYPING_STARTED as "customer-typing-started" before signalling it.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.Json

/**
 * The typing signal sent on a conversation's shared channel: by the team (USER_) or by the
 * customer (CUST_).
 */
enum class KusTypingStatus {
    @Json(name = "user-typing-started")
    USER_TYPING_STARTED,
    @Json(name = "user-typing-ended")
    USER_TYPING_ENDED,
    @Json(name = "customer-typing-started")
    CUST_TYPING_STARTED,
    @Json(name = "customer-typing-ended")
    CUST_TYPING_ENDED,
    @Json(name = "typing-unknown")
    TYPING_UNKNOWN
}
