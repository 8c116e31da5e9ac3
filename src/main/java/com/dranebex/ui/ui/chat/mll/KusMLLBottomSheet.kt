/*
 * Shows a bottom sheet where the user steps down through a tree of KusMLLChild nodes until they
 * pick one that has no children. The fragment builds its view model from the navigation argument.
 * It then wires the back and close buttons and observes the view model's LiveData. A tapped row
 * goes to the view model, which either opens that node and updates the title, list and back
 * button, or emits a submit event. On submit, the picked leaf is stored for the previous screen
 * and the sheet navigates up.
 */
package com.dranebex.ui.ui.chat.mll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusBottomsheetMllBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.chat.itemview.KusMLLItemView
import com.dranebex.ui.ui.chat.itemview.MLLClickListener
import com.dranebex.ui.utils.extensions.hide
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.show

class KusMLLBottomSheet : BottomSheetDialogFragment() {

    private lateinit var binding: KusBottomsheetMllBinding
    private lateinit var adapter: KusAdapter
    private lateinit var viewModel: KusMLLChatViewModel
    private lateinit var viewModelFactory: KusMLLChatViewModelFactory
    private val safeArgs: KusMLLBottomSheetArgs by navArgs()

    override fun getTheme(): Int = R.style.KusAppTheme_BottomSheetDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The factory hands the navigation argument to the view model so it starts at that node;
        // ViewModelProvider scoped to this fragment returns the existing instance on later calls,
        // so the argument is only used on first creation.
        viewModelFactory = KusMLLChatViewModelFactory(safeArgs.mllChild)
        viewModel = ViewModelProvider(this, viewModelFactory)[KusMLLChatViewModel::class.java]
        binding = KusBottomsheetMllBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the observers below, because the children observer calls submitList on
        // the lateinit adapter.
        setupAdapter()

        binding.back.setOnClickListener {
            // Only steps back when more than one node is open, so the first node is never removed.
            viewModel.removeChild()
        }

        binding.close.setOnClickListener {
            closeBottomSheet(binding.root, null)
        }

        viewModel.title.observe(viewLifecycleOwner) {
            binding.title.text = it
        }
        viewModel.showBackButton.observe(viewLifecycleOwner) {
            if (it) binding.back.show() else binding.back.hide()
        }
        // A null or empty list is skipped, leaving the current rows on screen.
        viewModel.children.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                adapter.submitList(it)
            }
        }
        // Fires when a tapped node has no children, so that leaf becomes the selection.
        viewModel.mllSubmitEvent.observe(viewLifecycleOwner, KusEventObserver {
            closeBottomSheet(binding.root, it)
        })
    }

    private fun setupAdapter() {
        adapter = KusAdapter.createInstance(KusMLLItemView(mllClickListener))
        binding.rvMll.adapter = adapter
        binding.rvMll.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    private val mllClickListener: MLLClickListener = object : MLLClickListener {
        override fun mllClicked(data: KusMLLChild) {
            // Every row tap goes through addChild, which decides between opening the node and
            // submitting it.
            viewModel.addChild(data)
        }
    }

    /**
     * With null data, as from the close button, the sheet is dismissed without writing any
     * selection.
     */
    fun closeBottomSheet(view: View, data: KusMLLChild?) {
        view.hideKeyboard()
        with(findNavController()) {
            data?.let {
                // The value is written to the entry underneath before navigateUp, so that screen
                // can read "mllSelection" once the sheet is gone.
                previousBackStackEntry?.savedStateHandle?.set(
                    "mllSelection",
                    it
                )
            }
            navigateUp() // close bottom sheet
        }
    }
}
