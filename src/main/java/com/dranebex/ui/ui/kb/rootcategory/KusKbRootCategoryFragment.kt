/*
 * Shows the root knowledge-base screen: a list of categories and articles supplied by a view
 * model, with overlays for empty results, network errors, offline state and a watermark, plus an
 * app bar that differs by orientation. onViewCreated sets up the app bar, then the list adapter,
 * then the remaining observers. Every LiveData observer is bound to viewLifecycleOwner, so it
 * stops before onDestroyView clears the binding. Taps on categories, articles and search go
 * through generated navigation directions, and navigation failures are logged instead of crashing.
 * Reconnect events and the retry button both reload the root category.
 */
package com.dranebex.ui.ui.kb.rootcategory

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbRootCategoryBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KbCategoryItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryItemView
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusKbRootCategoryFragment : Fragment() {
    private var _binding: KusFragmentKbRootCategoryBinding? = null
    /**
     * Non-null view of the binding; it throws if used before onCreateView or after onDestroyView,
     * so it must only be read while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Built lazily on first access, which here is in setupAppBar. The factory calls
     * requireContext, so the view model must not be touched before the fragment is attached.
     */
    private val viewModel: KusKbRootCategoryViewModel by viewModels {
        KusKbViewModelFactory(
            DranebexCore.getInstance().kusKbProvider(),
            DranebexCore.getInstance().kusChatProvider(),
            KusUiServiceLocator.provideNetworkLiveData(requireContext())
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = KusFragmentKbRootCategoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAppBar()
        setupAdapter()
        setupObservers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view on the back stack, so the binding is dropped here to
        // avoid keeping the old view hierarchy alive.
        _binding = null
    }

    override fun onResume() {
        super.onResume()

        //hide keyboard programmatically whenever the screen resumes
        binding.root.hideKeyboard()
    }

    private fun setupAdapter() {
        val adapter =
            KusAdapter.createInstance(
                KusKbCategoryItemView(object : KbCategoryItemListener {
                    // navigate throws if the current destination has no such action, for example
                    // on a second quick tap after navigation already happened. The catch logs that
                    // case instead of crashing.
                    override fun onClick(category: KusKbCategory) {
                        try {
                            val action =
                                KusKbRootCategoryFragmentDirections.actionFromCategoryToSubCategory(
                                    category.id
                                )
                            findNavController().navigate(action)
                        } catch (e: Exception) {
                            KusLog.kusLogError(
                                "Error while navigating to Sub category from category", e, true
                            )
                        }
                    }
                }), KusKbArticleItemView(object : KbArticleItemListener {
                    // Same guarded navigation as for categories, but it opens an article by its
                    // id.
                    override fun onClick(article: KusKbArticle) {
                        try {
                            val action =
                                KusKbRootCategoryFragmentDirections.actionFromCategoryToArticle(
                                    article.id
                                )
                            findNavController().navigate(action)
                        } catch (e: Exception) {
                            KusLog.kusLogError(
                                "Error while navigating to Article from category", e, true
                            )
                        }
                    }
                })
            )

        // Adds a horizontal divider line between vertically stacked rows.
        binding.rvKbCategories.addItemDecoration(
            DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL)
        )
        binding.rvKbCategories.adapter = adapter
        // Null or empty lists are skipped, so the adapter keeps its previous items instead of
        // clearing. The empty state is shown through noResult instead.
        viewModel.categories.observe(viewLifecycleOwner,
            Observer { categories ->
                if (!categories.isNullOrEmpty()) {
                    adapter.submitList(categories)
                }
            }
        )
    }

    private fun setupObservers() {
        // show and remove toggle each overlay, so several overlays can be visible at the same time
        // if their flags are true together.
        viewModel.noResult.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(noResult: Boolean) {
                if (noResult) binding.emptySearchView.root.show()
                else binding.emptySearchView.root.remove()
            }
        })

        viewModel.networkError.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(networkError: Boolean) {
                if (networkError) binding.noNetworkView.root.show()
                else binding.noNetworkView.root.remove()
            }
        })

        // This banner tracks live connectivity, separately from the full-screen error that
        // networkError drives.
        viewModel.networkConnected.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(isConnected: Boolean) {
                if (isConnected) {
                    binding.offlineBanner.root.remove()
                } else {
                    binding.offlineBanner.root.show()
                }
            }
        })

        // A true reconnect event triggers a fresh load of the root category, so the list refills
        // once the view model decides to retry.
        viewModel.tryReconnect.observe(viewLifecycleOwner,
            KusEventObserver { shouldTryReconnect ->
                if (shouldTryReconnect) {
                    viewModel.fetchRootCategory()
                }
            }
        )

        // Manual retry from the network-error view uses the same reload path as the reconnect
        // event.
        binding.noNetworkView.retryConversation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                viewModel.fetchRootCategory()
            }
        })

        viewModel.dranebexBranding.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(showWatermark: Boolean) {
                if (showWatermark)
                    binding.dranebexWatermark.show()
                else
                    binding.dranebexWatermark.remove()
            }
        })
    }

    private fun setupAppBar() {
        // Chat settings are read once, not observed, so later changes are not reflected. If no
        // data is loaded yet, a null team name and icon are passed on.
        val chatSettings = viewModel.chatSettings.dataOrNull

        binding.appbar.background = null
        // Portrait and landscape layouts contain different toolbars. That is why searchToolbar and
        // toolbar are nullable and accessed with safe calls.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            binding.searchToolbar?.teamAvatar?.setAvatarView(
                chatSettings?.teamName,
                chatSettings?.teamIconUrl
            )
            binding.searchToolbar?.title?.text = chatSettings?.teamName
            binding.searchToolbar?.min?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // This closes the whole host activity, not just this fragment.
                    requireActivity().finish()
                }
            })

            binding.searchToolbar?.searchBar?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openSearch()
                }
            })
            binding.searchToolbar?.searchButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openSearch()
                }
            })

        } else {
            binding.toolbar?.title = chatSettings?.teamName
            binding.toolbar?.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    // Only close and search have actions here. Any other item id does nothing.
                    when (item.itemId) {
                        R.id.close_chat -> {
                            requireActivity().finish()
                        }
                        R.id.kb_search -> {
                            openSearch()
                        }
                    }
                    // Returns true for every item, including unmatched ids, so the click is always
                    // treated as handled.
                    return true
                }
            })
        }
    }

    /**
     * Shared by the search bar, the search button and the landscape menu item. It uses the same
     * log-on-failure navigation as the list taps.
     */
    private fun openSearch() {
        try {
            val action =
                KusKbRootCategoryFragmentDirections.actionFromCategoryToSearch()
            findNavController().navigate(action)
        } catch (e: Exception) {
            KusLog.kusLogError("Error while navigating to Search from category", e, true)
        }
    }
}
