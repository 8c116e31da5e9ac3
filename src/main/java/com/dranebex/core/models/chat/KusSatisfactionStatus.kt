/*
 * Lists the satisfaction statuses, each read and written as the lowercase string in its @Json
 * name.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class KusSatisfactionStatus {
  @Json(name = "offered")
  OFFERED,

  @Json(name = "rated")
  RATED,

  @Json(name = "commented")
  COMMENTED,

  @Json(name = "scheduled")
  SCHEDULED,

  @Json(name = "unresponded")
  UNRESPONDED,

  /**
   * Spelled "canceled" in JSON.
   */
  @Json(name = "canceled")
  CANCELLED
}
