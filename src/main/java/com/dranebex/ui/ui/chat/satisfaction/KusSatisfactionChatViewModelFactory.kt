/*
 * Builds KusSatisfactionChatViewModel with its ids and chat provider, which the default
 * no-argument factory cannot supply, by handing the four constructor values straight through.
 */
package com.dranebex.ui.ui.chat.satisfaction

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dranebex.core.providers.KusChatProvider

internal class KusSatisfactionChatViewModelFactory constructor(
    private val satisfactionId: String,
    private val questionId: String,
    private val conversationId: String,
    private val chatProvider: KusChatProvider
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Returns a new view model for any requested class and casts it to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return KusSatisfactionChatViewModel(
            satisfactionId,
            questionId,
            conversationId,
            chatProvider
        ) as T
    }
}
