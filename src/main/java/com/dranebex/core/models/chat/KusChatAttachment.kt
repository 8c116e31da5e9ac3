/*
 * Holds a chat attachment's name, timestamps, content type and size for Moshi; link is transient,
 * so the generated adapter never reads or writes it.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChatAttachment(
  var id: String = "",
  // The raw json back from Dranebex
  var rawJson: String? = null,

  var name: String,
  @KusDate
  val createdAt: Long,
  @KusDate
  val updatedAt: Long,
  val contentType: String,
  val contentLength: Long,
  @Transient var link: String? = ""
)
