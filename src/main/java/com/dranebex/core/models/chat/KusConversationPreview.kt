package com.dranebex.core.models.chat

/**
 * What a conversation row shows of its last message.
 */
sealed class KusConversationPreview
