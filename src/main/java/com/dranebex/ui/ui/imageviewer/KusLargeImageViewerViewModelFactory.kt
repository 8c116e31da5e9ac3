/*
 * Creates the image viewer view model, passing it the conversation id, the starting image URL and
 * the repository.
 */
package com.dranebex.ui.ui.imageviewer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.ui.repository.KusUiChatMessageRepository

internal class KusLargeImageViewerViewModelFactory(
    private val conversationId: String,
    private val currentImageUrl: String,
    private val chatMessageRepository: KusUiChatMessageRepository
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Builds the same view model whatever class is requested, so callers should ask only for
     * KusLargeImageViewerViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return KusLargeImageViewerViewModel(conversationId, currentImageUrl, chatMessageRepository) as T
    }
}
