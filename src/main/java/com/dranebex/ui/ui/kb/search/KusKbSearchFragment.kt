/*
 * Shows a knowledge-base search screen. The search bar sends trimmed queries to the view model,
 * and the view model's LiveData fields show or hide the article list, the empty view, the
 * no-network view and the offline banner. The toolbar, adapter and observers are set up in
 * onViewCreated, and each reads the binding, which exists only from onCreateView until
 * onDestroyView. Tapping an article opens the article screen with its id, and a reconnect event
 * runs the current query again.
 */
package com.dranebex.ui.ui.kb.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbSearchBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusKbSearchFragment : Fragment() {

    /**
     * The factory lambda runs lazily on the first access to viewModel, which happens during the
     * setup calls in onViewCreated, when requireContext() has a context to return.
     */
    private val viewModel: KusKbSearchViewModel by viewModels {
        KusKbSearchViewModelFactory(
            DranebexCore.getInstance().kusKbProvider(),
            KusUiServiceLocator.provideNetworkLiveData(requireContext())
        )
    }

    private var _binding: KusFragmentKbSearchBinding? = null
    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView clears
     * _binding.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = KusFragmentKbSearchBinding.inflate(inflater, container, false).let {
        // The binding is stored before root is returned so that the binding getter works in
        // onViewCreated.
        _binding = it
        binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupAppbar()
        setupAdapter()
        setupObservers()

        binding.searchBar.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String?): Boolean {
                KusLog.kusLogDebug("Kb search ${query}")
                // Null or blank submissions are ignored, but returning true still marks the submit
                // as handled by this listener.
                if (!query.isNullOrBlank()) {
                    viewModel.search(query.trim())
                }
                return true
            }

            // Typing alone never starts a search; only submitting does.
            override fun onQueryTextChange(newText: String?) = true
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The keyboard is hidden before _binding is cleared because hideKeyboard needs the root
        // view.
        binding.root.hideKeyboard()
        _binding = null
    }

    private fun setupAppbar() {
        val navController = findNavController()
        val appBarConfiguration = AppBarConfiguration
            .Builder(navController.graph)
            // If you don't supply an OpenableLayout, the navigation icon on the toolbar always appears as an "up" button:
            .setOpenableLayout(null)
            // Fallback used when navigating up is not handled by the nav controller
            .setFallbackOnNavigateUpListener {
                // Returning false reports that up-navigation was not handled.
                false
            }
            .build()

        binding.toolbar.let {
            it.setupWithNavController(navController, appBarConfiguration)
            // The listener returns true for every item, so menu items other than close_chat are
            // consumed with no action.
            it.setOnMenuItemClickListener {
                if (it.itemId == R.id.close_chat) {
                    requireActivity().finish()
                }
                true
            }
        }
    }

    private fun setupObservers() {
        // Each observer toggles one view, showing it when the flag is true and removing it
        // otherwise; networkConnected is inverted, so the offline banner appears when it is false.
        viewModel.noResult.observe(viewLifecycleOwner, {
            if (it)
                binding.emptySearchView.root.show()
            else binding.emptySearchView.root.remove()
        })

        viewModel.networkError.observe(viewLifecycleOwner, {
            if (it)
                binding.noNetworkView.root.show()
            else binding.noNetworkView.root.remove()
        })

        viewModel.networkConnected.observe(viewLifecycleOwner, {
            if (it)
                binding.offlineBanner.root.remove()
            else binding.offlineBanner.root.show()
        })

        viewModel.tryReconnect.observe(viewLifecycleOwner, KusEventObserver {
            if (it) {
                // Unlike onQueryTextSubmit, this uses the search bar text as it is, without
                // trimming it or checking for blank.
                viewModel.search(binding.searchBar.query.toString())
            }
        })
    }

    private fun setupAdapter() {
        val adapter = KusAdapter.createInstance(KusKbArticleItemView(object : KbArticleItemListener {
            override fun onClick(article: KusKbArticle) {
                // Navigation errors are logged instead of propagating, so a failed tap leaves the
                // user on the search screen.
                try {
                    val navAction = KusKbSearchFragmentDirections.actionOpenArticle(article.id)
                    findNavController().navigate(
                        navAction
                    )
                } catch (e: Exception) {
                    KusLog.kusLogError("Error while navigating to article from search", e, true)
                }
            }

        }))

        binding.rvSearchArticles.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding.rvSearchArticles.adapter = adapter

        viewModel.articles.observe(viewLifecycleOwner, {
            // A null or empty list removes the RecyclerView but does not clear the adapter's
            // previously submitted list.
            if (!it.isNullOrEmpty()) {
                binding.rvSearchArticles.show()
                adapter.submitList(it)
            } else binding.rvSearchArticles.remove()
        })
    }
}
