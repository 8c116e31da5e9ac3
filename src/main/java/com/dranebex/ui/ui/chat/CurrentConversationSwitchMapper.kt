/*
 * Ignores its string input and returns a stream that mirrors the repository's current conversation
 * live data; each call builds a new stream over that source.
 */
package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation

internal class CurrentConversationSwitchMapper(private val viewModel: KusChatViewModel) :
    Function<String, LiveData<KusResult<KusConversation>>> {

    override fun apply(input: String) =
        liveData<KusResult<KusConversation>> {
            emitSource(viewModel.chatMessageRepository.getCurrentConversationLiveData())
        }
}
