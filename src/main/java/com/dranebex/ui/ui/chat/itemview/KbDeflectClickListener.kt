/*
 * The chat screen implements this contract and passes it down to article rows.
 */
package com.dranebex.ui.ui.chat.itemview

import com.dranebex.core.models.kb.KusKbArticle

/**
 * Receives the help-centre article the user tapped in a deflection message.
 */
internal interface KbDeflectClickListener {
    fun onArticleClicked(article: KusKbArticle)
}
