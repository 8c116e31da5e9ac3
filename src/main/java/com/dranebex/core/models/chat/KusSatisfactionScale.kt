/*
 * Holds a satisfaction scale's two end labels, its type and its option count.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusSatisfactionScale(
  val labelHigh: String,
  val labelLow: String,
  val type: KusSatisfactionScaleType,
  val options: Int
)
