/*
 * A conversation preview subtype that carries only a message direction.
 */
package com.dranebex.core.models.chat

data class AttachmentPreview(val direction: KusChatMessageDirection) :
    KusConversationPreview()
