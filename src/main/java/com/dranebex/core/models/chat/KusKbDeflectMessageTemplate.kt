/*
 * Deflection chat template carrying body, actions and follow-up text; articles is mutable,
 * excluded from JSON, and defaults to empty.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.models.kb.KusKbArticle
import com.squareup.moshi.JsonClass
import kotlin.jvm.Transient

@JsonClass(generateAdapter = true)
data class KusKbDeflectMessageTemplate(
    val body: String,
    val actions: List<KusMessageAction>,
    @Transient var articles: List<KusKbArticle> = emptyList(),
    val followupText: String
) : KusMessageTemplate(KusMessageTemplateType.DEFLECTION.value) {
    override val messageBody: String get() = body

    override val messageActions: Any get() = actions
}
