/*
 * Names the widget kinds and their JSON strings; DEFAULT, with no @Json name, uses its constant
 * name.
 */
package com.dranebex.core.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class KusWidgetType {
    @Json(name = "chat-kb")
    CHAT_KB,

    @Json(name = "chat")
    CHAT_ONLY,

    @Json(name = "kb")
    KB_ONLY,

    DEFAULT,
}
