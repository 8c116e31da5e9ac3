/*
 * Holds a payload's primary data list and included list, both nullable.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusArrayBaseModel(
    val data: List<KusModel>?,
    val included: List<KusModel>?,
)
