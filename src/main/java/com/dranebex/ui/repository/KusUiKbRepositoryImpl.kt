/*
 * Keeps a set of knowledge-base article IDs offered for deflection, and for a given article list
 * reports whether each article is in that set, as 1 or 0. The add, read and clear calls share the
 * set without locking.
 */
package com.dranebex.ui.repository

import com.dranebex.core.models.chat.KusKbLastDeflectionArticleVisitedData
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.kb.KusKbArticle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KusUiKbRepositoryImpl(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val kbDeflectArticles: MutableSet<String> = LinkedHashSet()
): KusUiKbRepository {

    override fun addKbDeflectArticle(article: KusKbArticle) {
        // A null articleId is stored as an empty string, and the set ignores duplicates.
        kbDeflectArticles.add(article.articleId ?: "")
    }

    override suspend fun getKbLastDeflectionData(articles:List<KusKbArticle>?): KusKbLastDeflectionData {
        return withContext(defaultDispatcher) {
            // A null input list gives an empty article list. Each URL is kbUrl/lang/slug-hash, so
            // kbUrl "K", lang "en", slug "s" and hash "h" give "K/en/s-h".
            KusKbLastDeflectionData(
                articles?.map { article ->
                    KusKbLastDeflectionArticleVisitedData(
                        if (article.articleId in kbDeflectArticles) 1 else 0,
                        article.articleId.orEmpty(),
                        article.id,
                        article.lang,
                        article.title,
                        article.kbUrl + "/" + article.lang + "/" + article.slug + "-" + article.hash
                    )
                }?.toList() ?: ArrayList()
            )
        }
    }

    override fun clear() {
        kbDeflectArticles.clear()
    }
}
