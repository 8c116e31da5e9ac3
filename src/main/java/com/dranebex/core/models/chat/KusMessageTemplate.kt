/*
 * Closed base for message templates; id's backing field is marked transient.
 */
package com.dranebex.core.models.chat

sealed class KusMessageTemplate(
    val templateType: String,
    @Transient var id: String = ""
) {
    abstract val messageActions: Any?
    abstract val messageBody: String
}
