/*
 * Supplies the chat screen's view model, passing on the conversation id, optional default message,
 * provider, repositories and network monitor fixed at construction.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.utils.KusNetworkMonitor

internal class KusChatViewModelFactory constructor(
    private val conversationId: String?,
    private val defaultMessage: String?,
    private val chatProvider: KusChatProvider,
    private val chatMessageRepository: KusUiChatMessageRepository,
    private val kbRepository: KusUiKbRepository,
    private val networkMonitor: KusNetworkMonitor
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Ignores modelClass and casts a new KusChatViewModel to T, so it fits only requests for that
     * class; a null conversationId becomes an empty string.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        KusChatViewModel(
            conversationId ?: "", defaultMessage, chatProvider, chatMessageRepository, kbRepository,
            networkMonitor = networkMonitor
        ) as T
}
