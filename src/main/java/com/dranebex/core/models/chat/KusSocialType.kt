/*
 * A social network, read and written by Moshi under its lowercase @Json name, such as "linkedin".
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.Json

enum class KusSocialType {
    @Json(name = "twitter")
    TWITTER,
    @Json(name = "facebook")
    FACEBOOK,
    @Json(name = "instagram")
    INSTAGRAM,
    @Json(name = "linkedin")
    LINKEDIN
}
