/*
 * Supplies the root category ViewModel with its kb provider, chat provider and network monitor,
 * which a no-argument factory could not pass to its constructor.
 */
package com.dranebex.ui.ui.kb.rootcategory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.utils.KusNetworkMonitor

internal class KusKbViewModelFactory(
    private val kbProvider: KusKbProvider,
    private val chatProvider : KusChatProvider,
    private val networkMonitor: KusNetworkMonitor
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Ignores modelClass and returns a root category ViewModel for any request.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return KusKbRootCategoryViewModel(kbProvider, chatProvider, networkMonitor) as T
    }
}
