package com.dranebex.ui.model

import com.dranebex.core.models.kb.KusKbArticle

/**
 * An internal class used to represent a Dranebex Knowledge Base Article
 */
internal data class KusUIKbArticle(
    val title: String,
    val htmlBody: String?,
    val updatedAt: Long?
)

/**
 * A method to convert from [KusKbArticle] to a [KusUIKbArticle] model.
 * @return the [KusUIKbArticle] model containing the UI properties.
 */
internal fun KusKbArticle.asUIModel(): KusUIKbArticle {
    /**
     * This is a one-to-one copy of fields. The title stays non-null, while the body and updatedAt
     * may be null.
     */
    return KusUIKbArticle(
        this.title,
        this.htmlBody,
        this.updatedAt
    )
}
