/*
 * Holds parsed push content: conversation id, preview text and optional sender.
 */
package com.dranebex.core.providers

import com.dranebex.core.models.chat.KusUser

data class KusPushNotification(
    val conversationId: String,
    val displayText: String,
    val user: KusUser?
)
