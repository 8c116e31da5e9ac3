/*
 * Decides whether a split chat message shows its date and user by comparing it with the item after
 * it, then builds the UI model.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.asUIModel

internal class ChatMessageUiConverter(
    private val nextMessage: Any?,
    private val currentMessage: KusSplitChatMessage
) {

    fun convert(): KusUIChatMessage {
        var showTimeStamp = true
        var isFollowupMessage = false

        // With no next message, only an agent message gets the user flag; a next item of another
        // type keeps both defaults.
        if (nextMessage == null) {
            if (currentMessage.direction == KusChatMessageDirection.AGENT) {
                isFollowupMessage = true
            }
        } else if (nextMessage is KusSplitChatMessage) {
            // Five minutes between messages, or an attachment, shows the timestamp
            showTimeStamp = nextMessage.createdAt.minus(currentMessage.createdAt) >=
                    (300000L) ||
                    currentMessage.type == KusUiChatMessageType.ATTACHMENT
            // Only a change of direction away from an agent message sets the flag; for example,
            // agent then customer gives true, while customer then agent, or two agent messages,
            // give false.
            isFollowupMessage = if (nextMessage.direction != currentMessage.direction) {
                if (currentMessage.direction == KusChatMessageDirection.AGENT) {
                    true
                } else {
                    false
                }
            } else {
                isFollowupMessage
            }
        }

        return currentMessage.asUIModel(
            showDate = showTimeStamp,
            showUser = isFollowupMessage
        )
    }

}
