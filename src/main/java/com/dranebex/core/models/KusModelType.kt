/*
 * Lists the resource types a KusModel can carry, each tied by @Json to the string used on the
 * wire; a "type" string not listed here fails decoding in KusModelJsonAdapter.
 */
package com.dranebex.core.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class KusModelType {
    @Json(name = "chat_settings")
    CHAT_SETTINGS,
    @Json(name = "schedule")
    SCHEDULE,
    @Json(name = "holiday")
    HOLIDAY,
    @Json(name = "tracking_token")
    TRACKING_TOKEN,
    @Json(name = "chat_session")
    CHAT_SESSION,
    @Json(name = "chat_message")
    CHAT_MESSAGE,
    @Json(name = "attachment")
    ATTACHMENT,
    @Json(name = "user")
    USER,
    @Json(name = "pubnub_auth")
    PUBNUB_AUTH,
    /**
     * The constant name differs from its wire name, so renaming the constant leaves the JSON
     * unchanged, as with CONVERSATION_MERGE.
     */
    @Json(name = "tracking_identity")
    IDENTITY,
    @Json(name = "category")
    KB_CATEGORY,
    @Json(name = "article")
    KB_ARTICLE,
    @Json(name = "customer")
    CUSTOMER,
    @Json(name = "conversation")
    CONVERSATION,
    @Json(name = "satisfaction")
    SATISFACTION,
    @Json(name = "satisfaction_response")
    SATISFACTION_RESPONSE,
    @Json(name = "template")
    TEMPLATE,
    @Json(name = "assistant")
    ASSISTANT,
    @Json(name = "session_merge")
    CONVERSATION_MERGE
}
