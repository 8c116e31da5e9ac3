/*
 * Shows the no-network view on the conversation screen when the observed Boolean is true and
 * removes it when false, following each emission directly.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.Observer
import com.dranebex.ui.databinding.KusFragmentConversationBinding
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class NoNetworkViewObserver(
    private val binding: KusFragmentConversationBinding
) : Observer<Boolean> {

    override fun onChanged(show: Boolean) {
        if (show) {
            binding.noNetworkView.root.show()
        } else {
            binding.noNetworkView.root.remove()
        }
    }
}
