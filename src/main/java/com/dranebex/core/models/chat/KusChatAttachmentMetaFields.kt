/*
 * Pairs a provider name with upload fields for a Moshi-generated adapter.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChatAttachmentMetaFields(
    val provider: String,
    val upload: KusChatAttachmentMetaUploadFields
)
