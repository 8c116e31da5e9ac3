/*
 * Turns a possibly null conversation result into a KusEvent whose data is true only when the
 * result is a success whose conversation reports itself closed.
 */
package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.ui.model.KusEvent

internal object ChatEndedEventMapper : Function<KusResult<KusConversation>?,
        KusEvent<Boolean>> {

    override fun apply(conversationResult: KusResult<KusConversation>?): KusEvent<Boolean> {
        return KusEvent(
            data = conversationResult is KusResult.Success && conversationResult.data.isConversationClosed()
        )
    }
}
