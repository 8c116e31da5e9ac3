/*
 * Shows the whole empty-chat view when the observed Boolean is true and removes it when false;
 * here the flag means show, unlike the button observers, where it means hide.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.Observer
import com.dranebex.ui.databinding.KusFragmentConversationBinding
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class EmptyChatHistoryObserver(
    private val binding: KusFragmentConversationBinding
) : Observer<Boolean> {

    override fun onChanged(show: Boolean) {
        if (show) {
            binding.emptyChatView.root.show()
        } else {
            binding.emptyChatView.root.remove()
        }
    }
}
