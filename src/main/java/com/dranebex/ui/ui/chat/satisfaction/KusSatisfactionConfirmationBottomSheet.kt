/*
 * Shows a bottom sheet confirming that satisfaction feedback went through. Its layout is inflated
 * in onCreateView, and onViewCreated wires the done button to close the sheet.
 */
package com.dranebex.ui.ui.chat.satisfaction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusBottomsheetSatisfactionConfirmationBinding

internal class KusSatisfactionConfirmationBottomSheet : BottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView and read in onViewCreated, so it must not be touched before the
     * view exists.
     */
    private lateinit var binding: KusBottomsheetSatisfactionConfirmationBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = KusBottomsheetSatisfactionConfirmationBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Gives this dialog the library's bottom-sheet style in place of the host's default theme.
     */
    override fun getTheme(): Int {
        return R.style.KusAppTheme_BottomSheetDialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Dismissing only closes this dialog; it sends nothing.
        binding.doneButton.setOnClickListener {
            dismiss()
        }
    }
}
