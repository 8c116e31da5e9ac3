/*
 * Creates the sub-category view model from the category id, providers and network monitor given to
 * the factory's constructor.
 */
package com.dranebex.ui.ui.kb.subcategory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.utils.KusNetworkMonitor

internal class KusKbSubCategoryViewModelFactory (
    private val categoryId: String,
    private val kbProvider: KusKbProvider,
    private val chatProvider: KusChatProvider,
    private val networkMonitor: KusNetworkMonitor
): ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never checked, so the result can only be used as a
        // KusKbSubCategoryViewModel.
        @Suppress("UNCHECKED_CAST")
        return KusKbSubCategoryViewModel(this.categoryId, this.kbProvider, this.chatProvider, this.networkMonitor) as T
    }
}
