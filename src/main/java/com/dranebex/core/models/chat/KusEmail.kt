/*
 * Wraps one required email address string with no default.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusEmail(
    val email: String
)
