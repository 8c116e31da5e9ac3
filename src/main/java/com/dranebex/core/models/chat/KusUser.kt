/*
 * A chat user model in which every property defaults to null.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusUser(
    var id: String? = null,
    var rawJson: Any? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null
) {
    /**
     * Returns true when avatarUrl is null, blank, or contains the text d=blank.
     */
    fun isAvatarBlank(): Boolean {
        return avatarUrl.isNullOrBlank() || avatarUrl.contains("d=blank")
    }
}
