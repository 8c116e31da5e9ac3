package com.dranebex.core.models

import com.squareup.moshi.JsonClass

/**
 * Base data model for Json:API object format
 */
@JsonClass(generateAdapter = true)
data class KusObjectBaseModel(
    val data: KusModel?,
    val included: List<KusModel>? = null
)
