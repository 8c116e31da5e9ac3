/*
 * A conversation's satisfaction rating; submittedAt becomes 0 only when its JSON key is absent.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusConversationCSAT(
    val id: String?,
    val status: KusSatisfactionStatus?,
    @KusOptionalDate val submittedAt: Long? = 0
)
