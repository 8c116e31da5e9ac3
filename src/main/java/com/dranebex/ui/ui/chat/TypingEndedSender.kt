/*
 * Sends the customer typing-ended status for one fixed conversation through the view model's chat
 * provider; send must be called from a coroutine.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.models.chat.KusTypingStatus

internal class TypingEndedSender(
    private val viewModel: KusChatViewModel,
    private val conversationId: String
) {

    suspend fun send() =
        viewModel.chatProvider.sendTypingStatus(
            conversationId = conversationId,
            typingStatus = KusTypingStatus.CUST_TYPING_ENDED
        )
}
