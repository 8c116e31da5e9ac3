/*
 * Moshi-serializable chat action: title, optional details and image URL, value, and a defaulted
 * type.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusKObjectAction(
    val titleText: String,
    val detailsText: String?,
    val imageUrl: String?,
    val value: String,
    val valueType: String = "kobject"
)
