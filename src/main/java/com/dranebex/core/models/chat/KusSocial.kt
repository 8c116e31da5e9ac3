/*
 * Pairs a social account username with its KusSocialType.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusSocial(
    val username: String,
    val type: KusSocialType
)
