/*
 * Declares knowledge-base lookups: root and child categories, paged article search and single
 * articles. Each suspends, takes a Locale and returns a KusResult; only getArticleById takes a
 * knowledge base id, which may be null.
 */
package com.dranebex.core.providers

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import java.util.Locale

interface KusKbProvider {
    suspend fun fetchRootCategory(locale: Locale): KusResult<KusKbCategory>

    suspend fun fetchCategoryById(categoryId: String, locale: Locale): KusResult<KusKbCategory>

    suspend fun searchArticles(
        term: String,
        page: Int,
        pageSize: Int,
        locale: Locale
    ): KusResult<List<KusKbArticle>>

    suspend fun getArticleById(
        articleId: String,
        locale: Locale,
        knowledgeBaseId: String?
    ): KusResult<KusKbArticle>
}
