/*
 * Quick-reply template: a text body plus an action list, registered under the QUICK_REPLY type
 * value.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusQuickReplyMessageTemplate(
    val body: String,
    val actions: List<KusMessageAction>,
) : KusMessageTemplate(KusMessageTemplateType.QUICK_REPLY.value) {
    override val messageBody: String
        get() = body

    /**
     * Returns the actions list typed as Any.
     */
    override val messageActions: Any
        get() = actions
}
