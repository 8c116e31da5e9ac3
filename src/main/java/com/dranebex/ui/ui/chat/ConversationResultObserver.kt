/*
 * Observes chat message results and, on each success, launches a coroutine in the view model's
 * scope to convert the message list into display models; other results are ignored.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import kotlinx.coroutines.launch

internal class ConversationResultObserver(
    private val viewModel: KusChatViewModel
) : Observer<KusResult<List<Any>>> {

    override fun onChanged(result: KusResult<List<Any>>) {
        if (result is KusResult.Success) {
            viewModel.viewModelScope.launch {
                viewModel.convertToModel(
                    chatResponse = result.data,
                )
            }
        }
    }
}
