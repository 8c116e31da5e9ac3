/*
 * Shows a conversation's images in a full-screen ViewPager2 pager, with a header and a close
 * button. onCreateView reads the navigation arguments, builds the view model through its factory
 * and inflates the layout. onActivityCreated then feeds the view model's image list, header text
 * and current position into the pager and header. It also reports each selected page back to the
 * view model. The close button navigates up.
 */
package com.dranebex.ui.ui.imageviewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentImageViewerBinding
import androidx.viewpager2.widget.ViewPager2

internal class KusLargeImageViewerFragment : Fragment() {
    /**
     * Built from the fragment's arguments bundle when it is first read in onCreateView.
     */
    private val safeArgs: KusLargeImageViewerFragmentArgs by navArgs()
    private lateinit var viewModelFactory: KusLargeImageViewerViewModelFactory
    private lateinit var viewModel: KusLargeImageViewerViewModel
    private lateinit var binding: KusFragmentImageViewerBinding
    private lateinit var viewpagerCallback: LargeImageViewPagerCallback

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val conversationId = safeArgs.conversationId
        val currentImageUrl = safeArgs.currentImageUrl
        val chatMessageRepository = KusUiServiceLocator.provideChatMessageRepository()
        viewModelFactory =
            KusLargeImageViewerViewModelFactory(
                conversationId,
                currentImageUrl,
                chatMessageRepository
            )
        // A ViewModelProvider scoped to this fragment returns the same view model after a
        // configuration change, so the factory only builds a new one the first time.
        viewModel = ViewModelProvider(this, viewModelFactory).get(
            KusLargeImageViewerViewModel::class.java
        )
        // binding must be set here, before onActivityCreated reads it; otherwise the lateinit
        // access throws.
        binding = KusFragmentImageViewerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val adapter = KusAdapter.createInstance(KusLargeImageItemView())
        binding.imageViewpager.adapter = adapter

        // Observing with viewLifecycleOwner stops these updates when the fragment's view is
        // destroyed.
        viewModel.imageList.observe(viewLifecycleOwner, {
            adapter.submitList(it)
        })

        viewModel.headerText.observe(viewLifecycleOwner, {
            binding.tvHeader.text = it
        })

        viewModel.currentPosition.observe(viewLifecycleOwner, {
            // Passing false jumps straight to the page with no smooth scroll animation.
            binding.imageViewpager.setCurrentItem(it, false)
        })

        viewpagerCallback = LargeImageViewPagerCallback()
        binding.imageViewpager.registerOnPageChangeCallback(viewpagerCallback)

        // Returns to the previous destination in the navigation graph.
        binding.ivClose.setOnClickListener { findNavController().navigateUp() }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.imageViewpager.unregisterOnPageChangeCallback(viewpagerCallback)
    }

    inner class LargeImageViewPagerCallback : ViewPager2.OnPageChangeCallback() {
        /**
         * Called with the index of each page that becomes selected, whether the user swipes or
         * setCurrentItem moves the pager.
         */
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            viewModel.onPageSelected(position)
        }
    }
}
