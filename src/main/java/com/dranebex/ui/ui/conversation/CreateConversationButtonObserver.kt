/*
 * Toggles the create-conversation button inside the empty-chat view from a Boolean stream where
 * the value means hide, so true removes the button and false shows it.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.Observer
import com.dranebex.ui.databinding.KusFragmentConversationBinding
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class CreateConversationButtonObserver(
    private val binding: KusFragmentConversationBinding
) : Observer<Boolean> {

    override fun onChanged(hide: Boolean) {
        if (hide) {
            binding.emptyChatView.btnCreateConversation.remove()
        } else {
            binding.emptyChatView.btnCreateConversation.show()
        }
    }
}
