/*
 * Holds an assistant's profile and chat messages, and reshapes those messages into initial-message
 * records. dialog and node are marked @Transient, so JSON conversion skips them and they keep
 * their empty defaults after reading.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass
import kotlin.jvm.Transient

@JsonClass(generateAdapter = true)
data class KusAssistant(
    var id: String = "",
    var rawJson: String? = null,
    val name: String?,
    val publicName: String?,
    val avatarUrl: String?,
    @Transient var dialog: String = "",
    @Transient var node: String = "",
    var messages: List<KusChatMessage> = emptyList(),
) {
    /**
     * Yields one record per message, in the same order; a message with no template still gets a
     * template whose four fields are all null.
     */
    fun getInitialMessages(): List<KusAssistantInitialMessage> {
        return messages.map {
            KusAssistantInitialMessage(
                KusAssistantInitTemplate(
                    KusAssistantInitTemplateType(
                        it.template?.id,
                        it.template?.templateType,
                        it.template?.messageBody,
                        it.template?.messageActions,
                    )
                ),
                it.direction,
                it.directionType,
                it.importedAt,
                it.lang,
                it.trackingId,
            )
        }.toList()
    }
}
