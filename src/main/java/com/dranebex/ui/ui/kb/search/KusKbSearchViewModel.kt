/*
 * Runs knowledge-base article searches through the provider and exposes the outcome as LiveData
 * for the UI. search stores a Loading result, replaces any running search job, then writes the
 * provider's result into searchResult. Every other exposed value is derived from searchResult, the
 * network state, or both.
 */
package com.dranebex.ui.ui.kb.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.extensions.combine

import java.net.UnknownHostException
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class KusKbSearchViewModel(
    private val kbProvider: KusKbProvider,
    networkMonitor: KusNetworkMonitor,
) : ViewModel() {

    private val searchResult = MutableLiveData<KusResult<List<KusKbArticle>>>()

    private var searchJob: Job? = null

    /**
     * Yields an empty list whenever dataOrNull gives null, so observers always receive a list.
     */
    val articles: LiveData<List<KusKbArticle>> = searchResult.map { it.dataOrNull.orEmpty() }

    val networkConnected: LiveData<Boolean> = networkMonitor.observeNetworkState().map { it }

    /**
     * An UnknownHostException error is excluded here so that case is reported through networkError
     * instead.
     */
    val noResult = searchResult.map {
        (it is KusResult.Success && it.data.isEmpty()) ||
            (it is KusResult.Error && it.exception !is UnknownHostException)
    }

    val networkError = searchResult.combine(networkConnected) { result, connected ->
        connected && result is KusResult.Error &&
            result.exception is UnknownHostException && (articles.value == null || articles.value?.isEmpty() == true)
    }

    private val shouldReconnect = networkConnected.map { networkMonitor.shouldReconnect(it) }

    val tryReconnect = shouldReconnect.combine(networkError) { shouldReconnect, networkError ->
        KusEvent(shouldReconnect && networkError)
    }

    fun search(term: String) {
        searchResult.value = KusResult.Loading
        // Cancelling first stops a slower earlier search from overwriting this term's result.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val result = kbProvider.searchArticles(term, 1, 20, Locale.getDefault())
            // The isActive check drops a result that arrives after this job was cancelled.
            if (isActive) searchResult.value = result
        }
    }
}
