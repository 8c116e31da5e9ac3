/*
 * Lets the user edit and send a free-text answer to one satisfaction question from a bottom sheet
 * reached through navigation. Navigation arguments supply the ids, the question prompt and any
 * earlier answer; the ids feed the view model factory, and the prompt and answer fill the view.
 * The submit button and the keyboard's send action both pass the trimmed text to the view model,
 * while blank input shakes the field instead. When the view model reports a result, the sheet
 * shows a thank-you or an error toast and then navigates up either way.
 */
package com.dranebex.ui.ui.chat.satisfaction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusBottomsheetSatisfactionResponseBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.shake
import com.dranebex.ui.utils.extensions.showKeyboard
import com.dranebex.ui.utils.extensions.showToast

internal class KusSatisfactionResponseBottomSheet : BottomSheetDialogFragment() {

    private lateinit var binding: KusBottomsheetSatisfactionResponseBinding
    private lateinit var viewModel: KusSatisfactionChatViewModel
    private lateinit var viewModelFactory: KusSatisfactionChatViewModelFactory
    /**
     * Read lazily from the fragment's arguments, so it is only valid once the fragment has been
     * created through navigation.
     */
    private val safeArgs: KusSatisfactionResponseBottomSheetArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Must exist before the ViewModelProvider call below; if a view model is already stored
        // for this fragment, the provider returns it and this factory is not used.
        viewModelFactory = KusSatisfactionChatViewModelFactory(
            satisfactionId = safeArgs.satisfactionId,
            questionId = safeArgs.questionId,
            conversationId = safeArgs.conversationId,
            chatProvider = DranebexCore.getInstance().kusChatProvider()
        )
        viewModel = ViewModelProvider(this, viewModelFactory).get(
            KusSatisfactionChatViewModel::class.java
        )
        binding = KusBottomsheetSatisfactionResponseBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun getTheme(): Int {
        return R.style.KusAppTheme_BottomSheetDialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.feedbackPrompt.text = safeArgs.questionPrompt
        // Appends to whatever text the field already holds, so the earlier answer is prefilled and
        // can be edited.
        binding.feedback.text?.append(safeArgs.answer)
        binding.etTypeMessage.showKeyboard()
        binding.submit.setOnClickListener {
            submitFeedback(binding.feedback.text.toString())
        }
        // Only the send action is consumed by returning true; other actions return false and keep
        // their default handling.
        binding.feedback.setOnEditorActionListener { v, actionId, event ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_SEND) {
                submitFeedback(binding.feedback.text.toString())
                true
            } else {
                false
            }
        }
        binding.close.setOnClickListener {
            closeBottomSheet(binding.root)
        }
        // Bound to viewLifecycleOwner so the observer goes away with the view; both success and
        // failure close the sheet after the toast.
        viewModel.feedbackSubmittedEvent.observe(viewLifecycleOwner, KusEventObserver {
            if (it is KusResult.Success) {
                binding.root.context?.showToast(
                    binding.root.resources.getString(R.string.kus_thanks_for_your_feedback)
                )
            } else {
                binding.root.context?.showToast(
                    binding.root.resources.getString(R.string.kus_error_while_submitting_feedback)
                )
            }
            closeBottomSheet(binding.root)
        })
    }

    /**
     * Trims before both the check and the send: for example, "  ok " is sent as "ok", while "   "
     * trims to empty, shakes the field and sends no request.
     */
    private fun submitFeedback(feedback: String) {
        if (feedback.trim().isNotEmpty()) {
            viewModel.submitFeedback(feedback.trim())
        } else {
            binding.etTypeMessage.shake()
        }
    }

    private fun closeBottomSheet(view: View) {
        // Hides the keyboard before leaving, while the view is still attached.
        view.hideKeyboard()
        // Pops this sheet off the navigation back stack.
        findNavController().navigateUp()
    }
}
