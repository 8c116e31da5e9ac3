/*
 * Wraps one required template type under the JSON key template.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusAssistantInitTemplate(
    val template: KusAssistantInitTemplateType
)
