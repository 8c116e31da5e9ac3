/*
 * Loads one article from the knowledge-base provider in the device's default locale and exposes it
 * as LiveData in UI model form.
 */
package com.dranebex.ui.ui.kb.articles

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.model.KusUIKbArticle
import com.dranebex.ui.model.asUIModel
import java.util.Locale

internal class KusArticleViewModel(
    private val articleId: String,
    private val kbProvider: KusKbProvider,
    private val knowledgeBaseId: String?
) : ViewModel() {

    /**
     * The liveData builder starts the fetch when the first observer becomes active; only a success
     * result is emitted, so on any other result observers get no value.
     */
    val article: LiveData<KusUIKbArticle> = liveData {
        val result = kbProvider.getArticleById(articleId, Locale.getDefault(), knowledgeBaseId)
        if (result is KusResult.Success) {
            emit(result.data.asUIModel())
        }
    }
}
