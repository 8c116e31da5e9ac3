/*
 * Holds a message template type together with optional actions, list actions, articles or
 * children. Any list not passed stays null rather than empty, so readers must handle null.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.kb.KusKbArticle

data class KusQuickReply(
    val type: KusMessageTemplateType,
    val actions: List<KusMessageAction>? = null,
    val listActions: List<KusKObjectAction>? = null,
    val articles: List<KusKbArticle>? = null,
    val children: List<KusMLLChild>? = null
)
