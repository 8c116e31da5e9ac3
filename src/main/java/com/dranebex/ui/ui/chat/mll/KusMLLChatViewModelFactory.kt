/*
 * Makes KusMLLChatViewModel for the KusMLLChild given at construction; create ignores modelClass
 * and returns a new instance on every call, cast unchecked to the requested type.
 */
package com.dranebex.ui.ui.chat.mll

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.models.chat.KusMLLChild

internal class KusMLLChatViewModelFactory(
    private val mllChild: KusMLLChild
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return KusMLLChatViewModel(mllChild) as T
    }
}
