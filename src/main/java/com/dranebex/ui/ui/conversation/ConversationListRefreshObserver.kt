/*
 * Mirrors each observed Boolean onto the conversation list's swipe-refresh spinner, so true shows
 * it and false stops it.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.Observer
import com.dranebex.ui.databinding.KusFragmentConversationBinding

internal class ConversationListRefreshObserver(
    private val binding: KusFragmentConversationBinding
) : Observer<Boolean> {

    override fun onChanged(refresh: Boolean) {
        binding.conversationListSwipeRefresh.isRefreshing = refresh
    }
}
