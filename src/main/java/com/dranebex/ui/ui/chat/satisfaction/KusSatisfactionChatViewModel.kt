/*
 * Sends one free-text answer for a satisfaction form and reports the outcome back to the screen. A
 * caller invokes submitFeedback, which wraps the text with the stored question id in a post body,
 * passes it to the chat provider together with the satisfaction and conversation ids, and
 * publishes the provider's result as a KusEvent through feedbackSubmittedEvent.
 */
package com.dranebex.ui.ui.chat.satisfaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionAnswer
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.model.KusEvent

import kotlinx.coroutines.launch

/**
 * The three ids are fixed at construction, so one instance only ever submits answers to the same
 * question of the same form.
 */
internal class KusSatisfactionChatViewModel(
    private val satisfactionId: String,
    private val questionId: String,
    private val conversationId: String,
    private val chatProvider: KusChatProvider
) : ViewModel() {

    private val _feedbackSubmittedEvent = MutableLiveData<KusEvent<KusResult<KusSatisfaction>>>()
    val feedbackSubmittedEvent: LiveData<KusEvent<KusResult<KusSatisfaction>>> = _feedbackSubmittedEvent

    fun submitFeedback(feedback: String) {
        // Runs in viewModelScope, so a request still pending when the view model is cleared is
        // cancelled and no event is posted.
        viewModelScope.launch {
            val body = KusSatisfactionNetworkPostBody(
                listOf(
                    KusSatisfactionAnswer(questionId, feedback)
                )
            )
            val result = chatProvider.submitSatisfactionForm(
                satisfactionId,
                body,
                conversationId
            )
            // postValue hands the value to the main thread; if two results are posted before it
            // runs, observers see only the last.
            _feedbackSubmittedEvent.postValue(KusEvent(result))
        }
    }
}
