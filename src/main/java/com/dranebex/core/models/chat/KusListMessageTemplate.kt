/*
 * A list-type message template whose generic body and actions accessors return its own body text
 * and actions list.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusListMessageTemplate(
    val body: String,
    val actions: List<KusKObjectAction>
) : KusMessageTemplate(KusMessageTemplateType.LIST.value) {
    override val messageBody: String
        get() = body
    override val messageActions: Any
        get() = actions
}
