/*
 * Each constant carries its type string in value, such as "shared_conversation".
 */
package com.dranebex.core.models.chat

/**
 * The kinds of pub/sub channel a conversation has, as named in KusChannel.type.
 */
enum class KusChannelType(val value: String) {
    CONVERSATION("conversation"),
    SHARED_CONVERSATION("shared_conversation")
}
