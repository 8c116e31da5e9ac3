/*
 * Ends a conversation through the chat provider and signals success to the view as a one-shot
 * event.
 */
package com.dranebex.ui.ui.chat.end

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.model.KusEvent
import kotlinx.coroutines.launch

internal class KusEndChatViewModel(
    private val conversationId: String,
    private val chatProvider: KusChatProvider,
) : ViewModel() {
    /**
     * Starts at false so first observers see no ending; only a Success result from endConversation
     * posts true, and failures post nothing.
     */
    private val _chatEndedEvent = MutableLiveData(KusEvent(false))
    val chatEndedEvent: LiveData<KusEvent<Boolean>> = _chatEndedEvent

    fun endChat() {
        viewModelScope.launch {
            if (chatProvider.endConversation(conversationId) is KusResult.Success) {
                _chatEndedEvent.postValue(KusEvent(true))
            }
        }
    }
}
