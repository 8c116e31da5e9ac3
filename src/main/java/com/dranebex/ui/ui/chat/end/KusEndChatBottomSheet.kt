/*
 * Bottom sheet that asks the user to confirm ending a conversation. It builds its view model from
 * the conversation id in its navigation arguments and wires the end and cancel buttons. It closes
 * itself by navigating up, either on cancel or once the view model reports that the chat ended.
 */
package com.dranebex.ui.ui.chat.end

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dranebex.core.DranebexCore
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusBottomsheetEndChatBinding
import com.dranebex.ui.model.KusEventObserver

internal class KusEndChatBottomSheet : BottomSheetDialogFragment() {
    private val safeArgs: KusEndChatBottomSheetArgs by navArgs()
    private lateinit var viewModelFactory: KusEndChatViewModelFactory
    private lateinit var viewModel: KusEndChatViewModel
    private lateinit var binding: KusBottomsheetEndChatBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModelFactory = KusEndChatViewModelFactory(
            safeArgs.conversationId,
            DranebexCore.getInstance().kusChatProvider()
        )

        // Scoped to this fragment, so an existing view model is reused across configuration
        // changes and the newly built factory then goes unused.
        viewModel = ViewModelProvider(this, viewModelFactory)[KusEndChatViewModel::class.java]
        binding = KusBottomsheetEndChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun getTheme(): Int {
        return R.style.KusAppTheme_BottomSheetDialog;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.endChat.setOnClickListener {
            viewModel.endChat()
        }

        binding.cancel.setOnClickListener {
            closeBottomSheet()
        }

        // Tied to the view lifecycle so the observer is dropped with the view; the initial false
        // event is ignored, and only true closes the sheet.
        viewModel.chatEndedEvent.observe(this.viewLifecycleOwner, KusEventObserver {
            if (it) {
                closeBottomSheet()
            }
        })
    }

    private fun closeBottomSheet() {
        findNavController().navigateUp()
    }
}
