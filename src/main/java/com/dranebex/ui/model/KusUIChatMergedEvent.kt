/*
 * Event carrying the conversation merge id of a chat merge.
 */
package com.dranebex.ui.model

data class KusUIChatMergedEvent(
    val conversationMergeId: String
)
