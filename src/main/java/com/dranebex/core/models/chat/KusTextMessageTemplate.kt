/*
 * A Moshi-serializable text message template whose body also serves as the message body and which
 * carries no actions.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusTextMessageTemplate(
    val body: String
) : KusMessageTemplate(KusMessageTemplateType.TEXT.value) {
    override val messageBody: String
        get() = body
    override val messageActions: Any?
        get() = null
}
