/*
 * Declares suspending operations that load knowledge base categories and articles for a locale and
 * an optional knowledge base id, each returning a KusResult that holds the data or an error.
 */
package com.dranebex.core.repository.kb

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import java.util.Locale

internal interface KusKbRepository {
    suspend fun fetchRootCategory(locale: Locale, knowledgeBaseId: String?): KusResult<KusKbCategory>
    suspend fun fetchCategoryById(categoryId: String, locale: Locale, knowledgeBaseId: String?): KusResult<KusKbCategory>
    /**
     * Page and page size are nullable, so callers may leave paging out.
     */
    suspend fun searchArticles(
        term: String, locale: Locale, knowledgeBaseId: String?, page: Int?, pageSize: Int?
    ): KusResult<List<KusKbArticle>>

    suspend fun getArticleById(articleId: String, locale: Locale, knowledgeBaseId: String?): KusResult<KusKbArticle>
}
