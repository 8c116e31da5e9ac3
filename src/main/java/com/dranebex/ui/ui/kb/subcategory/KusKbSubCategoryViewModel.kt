/*
 * Loads one category by id and derives every screen state from the single networkResult: content,
 * empty state, network error and a reconnect event. Construction first posts the branding flag
 * from the chat settings, true when they are unavailable, then starts the first fetch; calling
 * fetchCategoryById again retries. The combined values emit only once both of their sources hold a
 * value.
 */
package com.dranebex.ui.ui.kb.subcategory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.extensions.combine
import kotlinx.coroutines.launch
import java.net.UnknownHostException
import java.util.Locale

/**
 * A help-centre category page: its title, description, subcategories and articles.
 */
internal class KusKbSubCategoryViewModel(
    private val categoryId: String,
    private val kbProvider: KusKbProvider,
    private val chatProvider: KusChatProvider,
    networkMonitor: KusNetworkMonitor
) : ViewModel() {

    private val networkResult = MutableLiveData<KusResult<KusKbCategory>>()

    /**
     * Loading and failures both map to an empty SubCategoryUiData.
     */
    val subCategoriesUiData: LiveData<SubCategoryUiData> = networkResult.map { result ->
        result.dataOrNull?.let {
            SubCategoryUiData(it.title, it.description, it.articles, it.subcategories)
        } ?: SubCategoryUiData()
    }

    val networkConnected = networkMonitor.observeNetworkState().map { it }

    /** A category with neither subcategories nor articles, or a failure that is not the network's. */
    val noResult = networkResult.map { result ->
        if (result is KusResult.Success) {
            return@map result.data.subcategories.isNullOrEmpty() && result.data.articles.isNullOrEmpty()
        }
        // An UnknownHostException is left to networkError, so the empty state and the network
        // error never show together; Loading gives false.
        result is KusResult.Error && result.exception !is UnknownHostException
    }

    /**
     * True only while the monitor reports a connection and the last fetch failed with
     * UnknownHostException.
     */
    val networkError = networkResult.combine(networkConnected) { result, connected ->
        connected && result is KusResult.Error && result.exception is UnknownHostException
    }

    private val shouldReconnect = networkConnected.map { networkMonitor.shouldReconnect(it) }

    /**
     * Emits a new KusEvent whenever either input changes, false values included.
     */
    val tryReconnect = shouldReconnect.combine(networkError) { reconnect, error ->
        KusEvent(reconnect && error)
    }

    private val _dranebexBranding = MutableLiveData<Boolean>()
    val dranebexBranding: LiveData<Boolean> = _dranebexBranding

    init {
        viewModelScope.launch {
            _dranebexBranding.postValue(chatProvider.getChatSettings().dataOrNull?.showBrandingIdentifier ?: true)
            fetchCategoryById()
        }
    }

    fun fetchCategoryById() {
        // Set at once so any earlier error or empty state clears before the request starts; the
        // result is posted later from the coroutine.
        networkResult.value = KusResult.Loading
        viewModelScope.launch {
            networkResult.postValue(kbProvider.fetchCategoryById(categoryId, Locale.getDefault()))
        }
    }
}
