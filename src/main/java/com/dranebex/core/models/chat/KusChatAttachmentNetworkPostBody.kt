/*
 * Request body that describes an attachment by its name, content length and content type.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChatAttachmentNetworkPostBody(
    val name: String,
    val contentLength: Int,
    val contentType: String
)
