/*
 * Maps each template kind to its lowercase string tag; QUICK_REPLY uses "quick_replies".
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class KusMessageTemplateType(val value: String) {
    TEXT("text"),
    QUICK_REPLY("quick_replies"),
    DEFLECTION("deflection"),
    MLL("mll"),
    LIST("list")
}
