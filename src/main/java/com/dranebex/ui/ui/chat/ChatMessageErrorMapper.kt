/*
 * Maps any result to an event carrying a chat message error kind: an error whose exception is
 * KusAuthorizationException gives AUTH_ERROR, and any other error gives OTHER_ERROR.
 */
package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function
import com.dranebex.core.exception.KusAuthorizationException
import com.dranebex.core.models.KusResult
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusUIChatMessageError

class ChatMessageErrorMapper : Function<KusResult<*>, KusEvent<KusUIChatMessageError?>> {
    override fun apply(result: KusResult<*>) =
        KusEvent(
            when (result) {
                is KusResult.Error -> {
                    when (result.exception) {
                        is KusAuthorizationException -> KusUIChatMessageError.AUTH_ERROR
                        else -> KusUIChatMessageError.OTHER_ERROR
                    }
                }
                else -> null
            }
        )
}
