/*
 * Loads the knowledge-base root category for the device locale and turns that single result into
 * LiveData the screen observes: the subcategory list, an empty-or-failed flag, an offline error
 * and a one-shot reconnect event. On creation it first fetches chat settings and publishes the
 * branding flag, and only then requests categories. The derived streams recompute whenever
 * networkResult or the network state changes.
 */
package com.dranebex.ui.ui.kb.rootcategory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusChatSetting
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

internal class KusKbRootCategoryViewModel(
    private val kbProvider: KusKbProvider,
    private val chatProvider : KusChatProvider,
    networkMonitor: KusNetworkMonitor
) : ViewModel() {
    /**
     * Assigned only inside the init coroutine, so reading it before chat settings return throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chatSettings : KusResult<KusChatSetting>

    private val networkResult = MutableLiveData<KusResult<KusKbCategory>>()
    val categories = networkResult.map { result ->
        result.dataOrNull?.subcategories
    }

    val networkConnected = networkMonitor.observeNetworkState().map { it }

    /**
     * True for a successful load with no subcategories, or for any failure other than an unknown
     * host. Loading yields false, and unknown-host failures are left to networkError.
     */
    val noResult = networkResult.map { result ->
        if (result is KusResult.Success) {
            return@map result.data.subcategories.isNullOrEmpty()
        }
        return@map result is KusResult.Error && result.exception !is UnknownHostException
    }

    /**
     * Shows the offline error only when connected, the last load failed with UnknownHostException,
     * and no categories are held. It reads categories' current value rather than observing it.
     */
    val networkError = networkResult.combine(networkConnected) { result, networkConnected ->
        networkConnected && result is KusResult.Error && result.exception is UnknownHostException
                && (categories.value == null || categories.value!!.isEmpty())
    }

    val shouldReconnect = networkConnected.map {
        networkMonitor.shouldReconnect(it)
    }

    val tryReconnect = shouldReconnect.combine(
        networkError) { shouldReconnect, networkError ->
            KusEvent(data = shouldReconnect && networkError)
    }

    private val _dranebexBranding = MutableLiveData<Boolean>()
    val dranebexBranding : LiveData<Boolean> = _dranebexBranding

    init {
        viewModelScope.launch {
            chatSettings = chatProvider.getChatSettings()
            // Branding is shown when the settings carry no data.
            val showBranding = (chatSettings.dataOrNull as KusChatSetting?)?.showBrandingIdentifier ?: true
            _dranebexBranding.postValue(showBranding)
            fetchRootCategory()
        }
    }

    fun fetchRootCategory() {
        networkResult.value = KusResult.Loading
        viewModelScope.launch {
            val locale = Locale.getDefault()
            val result = kbProvider.fetchRootCategory(locale)
            networkResult.postValue(result)
        }
    }
}
