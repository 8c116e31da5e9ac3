/*
 * Carries a merge payload's relationships, which are null when the key is absent or holds a JSON
 * null.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.models.KusRelationships
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) internal data class KusConversationMergeData(
    val relationships: KusRelationships?
)
