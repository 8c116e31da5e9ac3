/*
 * Shows one knowledge-base category as a list made of an optional description row, then its child
 * categories, then its articles, all fed from the view model's subCategoriesUiData. The category
 * id comes from the navigation arguments and goes to the view model through its factory. Tapping a
 * child category opens another instance of this same screen, while tapping an article or the
 * search menu item moves to those screens. Other observers toggle the empty state, the no-network
 * view, the offline banner and the watermark, and refetch the category when a reconnect event
 * arrives.
 */
package com.dranebex.ui.ui.kb.subcategory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbSubCategoryBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KbCategoryItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryDescription
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryDescriptionItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryItemView
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusKbSubCategoryFragment : Fragment() {

    /**
     * Holds the categoryId passed through navigation, which the view model factory reads.
     */
    private val safeArgs: KusKbSubCategoryFragmentArgs by navArgs()

    private var _binding: KusFragmentKbSubCategoryBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, because the getter throws once _binding
     * is cleared.
     */
    private val binding get() = _binding!!

    /**
     * The factory lambda runs lazily on first access, which happens in onViewCreated, so
     * requireContext() has an attached context by then.
     */
    private val viewModel: KusKbSubCategoryViewModel by viewModels {
        KusKbSubCategoryViewModelFactory(
            categoryId = safeArgs.categoryId,
            kbProvider = DranebexCore.getInstance().kusKbProvider(),
            chatProvider = DranebexCore.getInstance().kusChatProvider(),
            networkMonitor = KusUiServiceLocator.provideNetworkLiveData(requireContext())
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = KusFragmentKbSubCategoryBinding.inflate(inflater, container, false)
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
        // Drops the binding so the destroyed view hierarchy is not kept alive while the fragment
        // instance stays on the back stack.
        _binding = null
    }

    private fun setupAdapter() {
        // A new adapter is built for each view, and the three item views handle categories,
        // articles and the description row in the submitted list.
        val categoryAdapter = KusAdapter.createInstance(
            itemViews = arrayOf(
                KusKbCategoryItemView(object : KbCategoryItemListener {
                    override fun onClick(category: KusKbCategory) {
                        try {
                            // Navigates from this screen to itself with the child's id, so deeper
                            // levels stack as separate back-stack entries. The catch keeps a
                            // failed navigate call, such as one fired after the destination has
                            // already changed, from crashing the app.
                            findNavController().navigate(
                                KusKbSubCategoryFragmentDirections.actionFromSubCategoryToSubCategory(
                                    category.id
                                )
                            )
                        } catch (e: Exception) {
                            KusLog.kusLogError(
                                "Error while navigating to sub category from sub category",
                                e,
                                true
                            )
                        }
                    }
                }),
                KusKbArticleItemView(object : KbArticleItemListener {
                    override fun onClick(article: KusKbArticle) {
                        try {
                            // Same guarded navigation as for categories, but to the article screen
                            // with the article's id.
                            findNavController().navigate(
                                KusKbSubCategoryFragmentDirections.actionFromSubCategoryToArticle(
                                    article.id
                                )
                            )
                        } catch (e: Exception) {
                            KusLog.kusLogError(
                                "Error while navigating to article from subcategory",
                                e,
                                true
                            )
                        }
                    }

                }),
                KusKbCategoryDescriptionItemView()
            )
        )
        // Added once per view creation, which matches the fresh RecyclerView each time.
        binding.rvSubCategories.addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL))
        binding.rvSubCategories.adapter = categoryAdapter

        viewModel.subCategoriesUiData.observe(viewLifecycleOwner) { uiData ->
            binding.toolbar.title = uiData.title
            // Rows are ordered with the description first, then child categories, then articles.
            // For example, a description of " Intro " becomes one "Intro" row, while "   " trims
            // to empty and adds no row.
            val itemsViewData = mutableListOf<Any>()

            val description =
                uiData.categoryDescription?.trim()
            if (!description.isNullOrBlank()) {
                itemsViewData.add(KusKbCategoryDescription(description))
            }
            // A null list is skipped rather than treated as an error, so a category with no
            // children still shows its articles.
            uiData.subCategories?.let {
                itemsViewData.addAll(it)
            }
            uiData.articles?.let {
                itemsViewData.addAll(it)
            }
            // A new list is submitted on every emission so the adapter can diff it against the
            // previous one.
            categoryAdapter.submitList(itemsViewData)
        }
    }

    private fun setupObservers() {
        viewModel.noResult.observe(viewLifecycleOwner) { noResult ->
            if (noResult) {
                binding.emptySearchView.root.show()
                binding.emptySearchView.emptyTitle.text = getString(R.string.kus_no_articles)
                // Only the title is used for this empty state, so the description view is hidden.
                binding.emptySearchView.emptyDescription.remove()
            } else {
                binding.emptySearchView.root.remove()
            }
        }
        viewModel.networkError.observe(viewLifecycleOwner) { networkError ->
            if (networkError) {
                // The no-network view and the offline banner below are driven by separate
                // LiveData, so both can be visible at once.
                binding.noNetworkView.root.show()
            } else {
                binding.noNetworkView.root.remove()
            }
        }
        viewModel.networkConnected.observe(viewLifecycleOwner) { networkConnected ->
            if (networkConnected) {
                binding.offlineBanner.root.remove()
            } else {
                binding.offlineBanner.root.show()
            }
        }
        viewModel.tryReconnect.observe(
            viewLifecycleOwner,
            KusEventObserver { reconnect ->
                if (reconnect) {
                    // Only a true reconnect value triggers a refetch of the current category.
                    viewModel.fetchCategoryById()
                }
            }
        )
        viewModel.dranebexBranding.observe(viewLifecycleOwner) { dranebexBranding ->
            if (dranebexBranding) {
                binding.dranebexWatermark.show()
            } else {
                binding.dranebexWatermark.remove()
            }
        }
    }

    private fun setupAppBar() {
        val navController = findNavController()

        // Uses the graph's start destination as the top level, with no drawer, and a fallback that
        // returns false so navigating up from the top does nothing more.
        val appBarConfiguration =
            AppBarConfiguration.Builder(navController.graph)
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()

        binding.toolbar.setupWithNavController(
            navController = navController,
            configuration = appBarConfiguration
        )

        binding.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.close_chat -> {
                    // Closes the whole hosting activity, not just this screen.
                    requireActivity().finish()
                }
                R.id.kb_search -> {
                    try {
                        // Guarded like the list clicks so a failed navigation is logged instead of
                        // thrown.
                        findNavController().navigate(
                            KusKbSubCategoryFragmentDirections.actionFromSubCategoryToSearch()
                        )
                    } catch (e: Exception) {
                        KusLog.kusLogError(
                            "Error while navigating to search from subcategory",
                            e,
                            true
                        )
                    }
                }
            }
            // Reports every menu click as handled, including ids that match neither branch.
            true
        }
    }
}
