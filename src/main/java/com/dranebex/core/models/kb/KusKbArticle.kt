/*
 * Describes a knowledge base article read by Moshi's generated adapter; id is transient, so JSON
 * never fills it and it keeps its empty default until assigned, while published and scope take
 * their defaults when the keys are absent.
 */
package com.dranebex.core.models.kb

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusKbArticle(
    @Transient
    var id: String = "",
    @Json(name = "article")
    val articleId: String?,
    val title: String,
    val metaDescription: String?,
    val htmlBody: String?,
    val lang: String,
    val published: Boolean = true,
    val scope: KBArticleScope = KBArticleScope.Public,
    @KusOptionalDate
    val updatedAt: Long?,
    val version: Long,
    val kbUrl: String?,
    val knowledgeBaseId: String?,
    val slug: String,
    val hash: String,
    var rawJson: Any? = null,
) {
    /**
     * With no generated adapter, Moshi maps the lowercase JSON names below onto these constants.
     */
    @JsonClass(generateAdapter = false)
    enum class KBArticleScope {
        @Json(name = "public")
        Public,

        @Json(name = "internal")
        Internal,
    }
}
