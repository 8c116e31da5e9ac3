/*
 * Defines a three-step contract: articles are added one at a time, deflection data is built by a
 * suspending call that takes an optional article list, and then the store is cleared.
 */
package com.dranebex.ui.repository

import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.kb.KusKbArticle

/**
 * The knowledge-base articles the customer opened from a deflection, sent with the next message.
 */
internal interface KusUiKbRepository {
    fun addKbDeflectArticle(article: KusKbArticle)
    suspend fun getKbLastDeflectionData(articles: List<KusKbArticle>?): KusKbLastDeflectionData
    fun clear()
}
