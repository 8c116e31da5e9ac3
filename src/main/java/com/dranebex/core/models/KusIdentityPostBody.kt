/*
 * Request body carrying a single external token, serialized by a generated Moshi adapter.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusIdentityPostBody(val externalToken: String)
