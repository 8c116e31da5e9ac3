/*
 * Holds one optional custom wait message that Moshi reads from JSON.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusVolumeControlSetting(
    val customWaitMessage: String?
)
