/*
 * Loads knowledge base data through KusPublicKbApi on ioDispatcher, logging any exception and
 * returning it as KusResult.Error. Categories, their subcategories and articles are kept in
 * categoriesMap and articles as they arrive. The cached category decides the offset of the next
 * category request, and the cached articles let getArticleById skip the network. fetchRootCategory
 * resolves the root id first and then delegates to fetchCategoryById.
 */
package com.dranebex.core.repository.kb

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.network.api.KusPublicKbApi
import com.dranebex.core.utils.extensions.formattedLanguage
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Both caches start empty unless the caller passes them in, and nothing in this class removes
 * entries from them.
 */
internal class KusKbRepositoryImpl(
    private val service: KusPublicKbApi,
    private var categoriesMap: MutableMap<String, KusKbCategory> = mutableMapOf(),
    private var articles: MutableSet<KusKbArticle> = mutableSetOf(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusKbRepository {

    override suspend fun fetchRootCategory(locale: Locale, knowledgeBaseId: String?): KusResult<KusKbCategory> {
        return withContext(ioDispatcher) {
            try {
                // This response is used only for its id; the full category comes from the nested
                // fetch.
                val response = service.getRootCategory(locale.formattedLanguage(), knowledgeBaseId)
                // The nested call has its own withContext and catch, so its failures come back as
                // KusResult.Error instead of reaching the catch below.
                fetchCategoryById(response.id, locale, knowledgeBaseId).also {
                    if (it is KusResult.Success)
                        categoriesMap[it.data.id] = it.data
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching Root KB Category from server", e)
                KusResult.Error(e)
            }
        }
    }

    override suspend fun fetchCategoryById(categoryId: String, locale: Locale, knowledgeBaseId: String?): KusResult<KusKbCategory> {
        return withContext(ioDispatcher) {
            try {
                val cachedCategory = categoriesMap[categoryId]
                // Offset is the number of entries already held for this category
                val offset = (cachedCategory?.categoryPositions?.size ?: 0) + (cachedCategory?.positions?.size
                    ?: 0)
                service.getCategory(categoryId, offset, locale.formattedLanguage(), knowledgeBaseId)
                    .also {
                        // This replaces any cached copy, so the next offset for this id is counted
                        // from this response's lists alone.
                        categoriesMap[it.id] = it
                        // Subcategories are cached under their own ids, so a later fetch of one
                        // starts from its own position counts.
                        it.subcategories?.forEach { subcategory ->
                            categoriesMap[subcategory.id] = subcategory
                        }
                        it.articles?.let { categoryArticles -> articles.addAll(categoryArticles) }
                    }
                    .let { KusResult.Success(it) }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching KB Category by Id from server", e)
                KusResult.Error(e)
            }
        }
    }

    override suspend fun searchArticles(
        term: String,
        locale: Locale,
        knowledgeBaseId: String?,
        page: Int?,
        pageSize: Int?
    ): KusResult<List<KusKbArticle>> {
        return withContext(ioDispatcher) {
            try {
                // Search results are added to the article cache so that getArticleById can return
                // them without a request.
                service.searchArticles(term, locale.formattedLanguage(), knowledgeBaseId, page, pageSize)
                    .also { fetchedArticles ->
                        articles.addAll(fetchedArticles)
                    }
                    .let { KusResult.Success(it) }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while searching KB Articles from server", e)
                KusResult.Error(e)
            }
        }
    }

    override suspend fun getArticleById(articleId: String, locale: Locale, knowledgeBaseId: String?): KusResult<KusKbArticle> {
        return withContext(ioDispatcher) {
            // A blank id fails before the try, so nothing is logged and no request is made.
            if (articleId.isBlank())
                return@withContext KusResult.Error(
                    KusApplicationException(
                        "Cannot fetch article with blank id"
                    )
                )
            try {
                (articles.firstOrNull { it.id == articleId }
                    ?: service.getArticle(articleId, locale.formattedLanguage(), knowledgeBaseId))
                    .let { article ->
                        KusResult.Success(article)
                    }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while getting KB Article with id", e)
                // The caught exception is logged but not returned; the error carries only a
                // message naming the id.
                KusResult.Error(KusApplicationException("Article with id $articleId not found"))
            }
        }
    }
}
