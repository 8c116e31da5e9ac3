/*
 * Wraps one required KusConversationMergeData under the JSON key data.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) internal data class KusConversationMerge(
  val data: KusConversationMergeData
)
