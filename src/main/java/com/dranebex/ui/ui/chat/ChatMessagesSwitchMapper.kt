/*
 * Maps a conversation result to a live stream of that conversation's chat messages, taken from the
 * repository on the chat view model, for use as a switch-map function.
 */
package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation

internal class ChatMessagesSwitchMapper(private val viewModel: KusChatViewModel) :
    Function<KusResult<KusConversation>, LiveData<*>> {

    override fun apply(conversationResult: KusResult<KusConversation>) =
        liveData<KusResult<List<Any>>> {
            // Any result other than success yields a stream that emits nothing.
            when (conversationResult) {
                is KusResult.Success -> {
                    emitSource(
                        source = viewModel.chatMessageRepository.observeChatMessages(
                            conversationId = conversationResult.data.id
                        )
                    )
                }
                else -> {}
            }
        }
}
