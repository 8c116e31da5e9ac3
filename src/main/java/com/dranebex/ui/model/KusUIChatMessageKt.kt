/*
 * Turns core chat messages into UI models in two steps: asSplitMessage copies a KusChatMessage's
 * fields into a KusSplitChatMessage with a caller-given id, body and attachment, then asUIModel
 * picks the UI variant by direction and template.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusUser

internal fun KusSplitChatMessage.asUIModel(showDate: Boolean, showUser: Boolean) = when (direction) {
    // Agent messages with a deflection template become KbDeflectChatMessage, which keeps the
    // sender and ignores showDate and showUser; other agent messages get a null createdAt or user
    // when the matching flag is false.
    KusChatMessageDirection.AGENT -> if (template is KusKbDeflectMessageTemplate) KusUIChatMessage.KbDeflectChatMessage(
        id = id,
        message = (template as KusKbDeflectMessageTemplate).body,
        user = sentByUser,
        articles = (template as KusKbDeflectMessageTemplate).articles,
        followupText = (template as KusKbDeflectMessageTemplate).followupText
    )
    else KusUIChatMessage.OtherChatMessage(
        id = id,
        message = body,
        createdAt = if (showDate) createdAt else null,
        user = if (showUser) sentByUser else null,
        type = type,
        attachment = attachment,
        timetoken = timetoken
    )
    // Customer messages never carry a user, so showUser has no effect here, and state keeps its
    // SENT default.
    KusChatMessageDirection.CUSTOMER -> KusUIChatMessage.SelfChatMessage(
        id = id,
        message = body,
        createdAt = if (showDate) createdAt else null,
        type = type,
        attachment = attachment,
        timetoken = timetoken
    )
}

internal fun KusChatMessage.asSplitMessage(
    id: String,
    body: String?,
    attachment: KusChatAttachment? = null,
    imageLink: String? = null,
    user: KusUser? = null
) =
    KusSplitChatMessage(
        id = id,
        trackingId = trackingId,
        body = body,
        direction = direction,
        createdAt = createdAt,
        importedAt = importedAt,
        conversationId = conversationId,
        attachment = attachment,
        sentByUser = user,
        type = when {
            // An attachment outranks an image link: with both set, the type is ATTACHMENT;
            // imageLink only picks the type and is not stored.
            attachment != null -> KusUiChatMessageType.ATTACHMENT
            imageLink != null -> KusUiChatMessageType.IMAGE_LINK
            else -> KusUiChatMessageType.TEXT
        },
        timetoken = pubnubTimetoken,
        template = template
    )
