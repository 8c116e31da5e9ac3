/*
 * Hides or shows the new-conversation button on the conversation screen from a Boolean stream in
 * which true means hide and false means show.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.Observer
import com.dranebex.ui.databinding.KusFragmentConversationBinding
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class NewConversationButtonObserver(
    private val binding: KusFragmentConversationBinding
) : Observer<Boolean> {

    override fun onChanged(hide: Boolean) {
        if (hide) {
            binding.btnNewConversation.remove()
        } else {
            binding.btnNewConversation.show()
        }
    }
}
