/*
 * Shows the screen used when chat cannot be opened, choosing between a no-network view and a
 * chat-disabled view. Once the activity exists, a coroutine asks the shared chat provider for
 * availability and shows one view while removing the other. The retry button starts provider
 * initialization and recreates the activity, which rebuilds this screen. The binding lives only
 * from onCreateView to onDestroyView.
 */
package com.dranebex.ui.ui.kusdisabled

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusFragmentDisabledBinding
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class KusDisabledFragment : Fragment() {

    private var _binding: KusFragmentDisabledBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when the backing field is null.
     */
    private val binding get() = _binding!!
    /**
     * Fetched once at construction and reused by both the availability check and the retry.
     */
    private val chatProvider = DranebexCore.getInstance().kusChatProvider()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = KusFragmentDisabledBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        binding.toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.close_chat) {
                requireActivity().finish()
            } else {
                requireActivity().finish()
            }
            return@setOnMenuItemClickListener true
        }

        // Runs on the fragment's lifecycleScope, so the check is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launch {
            val availability = chatProvider.isChatAvailable()
            // Any other result, such as a success with a different availability value, leaves both
            // views as the layout defined them.
            if (availability is KusResult.Error){
                binding.noNetworkView.root.show()
                binding.chatDisabled.root.remove()
                binding.noNetworkView.retryConversation.setOnClickListener {
                    retryClicked()
                }
            } else if (availability is KusResult.Success &&
                availability.data == KusChatAvailability.KUS_DISABLED
            ) {
                binding.noNetworkView.root.remove()
                binding.chatDisabled.root.show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references, so a later binding read fails instead of touching stale
        // views.
        _binding = null
    }

    private fun retryClicked() {
        // The recreate call runs right away and does not wait for this init call to finish. The
        // init runs in GlobalScope, so the recreate, which destroys this fragment, does not cancel it.
        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch {
            chatProvider.init()
        }
        requireActivity().recreate()
    }
}
