/*
 * Holds a single non-null phone number string under key phone.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusPhone(val phone: String)
