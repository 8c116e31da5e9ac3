/*
 * Holds one satisfaction question, whose id, type and prompt are all required.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusSatisfactionQuestion(
    val id: String,
    val type: String,
    val prompt: String
)
