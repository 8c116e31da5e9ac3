/*
 * Serves knowledge-base lookups by delegating to KusKbRepository. The knowledge base id comes
 * first from DranebexCore.dranebexOptions and, when that gives none, from the chat settings
 * fetched through KusChatSettingRepository. Search trims the term and skips the repository for
 * short input, while article lookup passes the caller's id through unchanged.
 */
package com.dranebex.core.providers

import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.kb.KusKbRepository
import java.util.Locale

class KusKbProviderImpl internal constructor(
    private val kbRepository: KusKbRepository,
    private val chatSettingsRepository: KusChatSettingRepository
) : KusKbProvider {

    override suspend fun fetchRootCategory(locale: Locale): KusResult<KusKbCategory> {
        // Chat settings are fetched only when options are unset or hold no id; if that fetch gives
        // no data, a null kbId is passed on to the repository.
        val kbId = DranebexCore.dranebexOptions?.knowledgeBaseId
            ?: chatSettingsRepository.getChatSettings().dataOrNull?.kbId
        return kbRepository.fetchRootCategory(locale, kbId)
    }

    override suspend fun fetchCategoryById(
        categoryId: String,
        locale: Locale
    ): KusResult<KusKbCategory> {
        val kbId = DranebexCore.dranebexOptions?.knowledgeBaseId
            ?: chatSettingsRepository.getChatSettings().dataOrNull?.kbId
        return kbRepository.fetchCategoryById(categoryId, locale, kbId)
    }

    override suspend fun searchArticles(
        term: String,
        page: Int,
        pageSize: Int,
        locale: Locale
    ): KusResult<List<KusKbArticle>> {
        // KB search input size validation.
        if (term.trim().length < 3)
            // A term shorter than three characters after trimming, such as "  ab ", returns an
            // empty list as a success without calling the repository.
            return KusResult.Success(emptyList())

        val kbId = DranebexCore.dranebexOptions?.knowledgeBaseId
            ?: chatSettingsRepository.getChatSettings().dataOrNull?.kbId
        return kbRepository.searchArticles(term.trim(), locale, kbId, page, pageSize)
    }

    override suspend fun getArticleById(
        articleId: String,
        locale: Locale,
        knowledgeBaseId: String?
    ): KusResult<KusKbArticle> {
        // Unlike the other lookups there is no fallback here, so a null knowledgeBaseId reaches
        // the repository as is.
        return kbRepository.getArticleById(articleId, locale, knowledgeBaseId)
    }
}
