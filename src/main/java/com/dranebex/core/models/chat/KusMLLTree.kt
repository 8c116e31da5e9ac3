/*
 * Wraps one root KusMLLChild, carried as KusMLLMessageTemplate's actions.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusMLLTree(
  val tree: KusMLLChild
)
