/*
 * One action: display text, value, and valueType defaulting to "text".
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusMessageAction(
    val displayText: String,
    val value: String,
    val valueType: String = "text"
)
