package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction

/**
 * The choices offered under a team message: quick-reply chips, the chips of a knowledge-base
 * deflection, the options of a multi-level list and the actions of a list.
 */
interface QuickReplyClickListener {
    fun chipSelected(action: KusMessageAction)
    fun kbChipSelected(action: KusMessageAction, quickReply: KusQuickReply)
    fun mllChipSelected(child: KusMLLChild, quickReply: KusQuickReply)
    fun kObjectSelected(action: KusKObjectAction)
}
