/*
 * Callback a knowledge base article row invokes when tapped.
 */
package com.dranebex.ui.ui.kb.itemview

import com.dranebex.core.models.kb.KusKbArticle

internal interface KbArticleItemListener {
    fun onClick(article: KusKbArticle)
}
