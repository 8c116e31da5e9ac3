/*
 * Makes KusConversationViewModel from the chat provider, conversation repository and network
 * monitor given at construction. create ignores modelClass and returns a new instance on every
 * call, cast unchecked to the requested type; the monitor is passed by name.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.utils.KusNetworkMonitor

internal class KusConversationViewModelFactory(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusUiConversationRepository,
    private val networkMonitor: KusNetworkMonitor
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return KusConversationViewModel(chatProvider, conversationRepository, networkMonitor = networkMonitor) as T
    }
}
