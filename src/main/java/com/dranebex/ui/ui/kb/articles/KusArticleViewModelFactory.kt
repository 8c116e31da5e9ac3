package com.dranebex.ui.ui.kb.articles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusKbProvider

/**
 * Factory that passes the article id, kb provider and knowledge base id
 * into KusArticleViewModel
 */
internal class KusArticleViewModelFactory(
        private val articleId: String,
        private val kbProvider: KusKbProvider,
        private val knowledgeBaseId: String?) :
        ViewModelProvider.NewInstanceFactory() {

    /**
     * The requested class is ignored, so this factory must only be asked for KusArticleViewModel;
     * any other type fails with a ClassCastException when used.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return KusArticleViewModel(articleId, kbProvider, knowledgeBaseId) as T
    }
}
