/*
 * Two optional link strings: a missing or null JSON field becomes null.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusLinks(
    val self: String?,
    val related: String?
)
