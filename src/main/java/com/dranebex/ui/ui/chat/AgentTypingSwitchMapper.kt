/*
 * Maps a conversation result to a live stream of the agent typing indicator for that conversation,
 * read from the repository held by the chat view model.
 */
package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusTypingIndicator

internal class AgentTypingSwitchMapper(private val viewModel: KusChatViewModel) :
    Function<KusResult<KusConversation>, LiveData<*>> {

    override fun apply(result: KusResult<KusConversation>): LiveData<*> {
        return liveData<KusTypingIndicator?> {
            // Only a success carries a conversation id; any other result gives a stream that never
            // emits, so no indicator is shown.
            when (result) {
                is KusResult.Success -> {
                    emitSource(
                        source = viewModel.chatMessageRepository.observeAgentTypingIndicator(
                            conversationId = result.data.id
                        )
                    )
                }
                else -> {}
            }
        }
    }
}
