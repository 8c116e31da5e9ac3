/*
 * Lists the event kinds a message can carry. Each constant is bound by @Json to the dotted string
 * used in the JSON, so Moshi maps those strings to constants and back.
 */
package com.dranebex.core.models.pubnub

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A string that matches none of these names makes Moshi's enum adapter throw rather than return
 * null.
 */
@JsonClass(generateAdapter = false)
enum class KusPubnubMessageEventType {
    @Json(name = "dranebex.app.chat.session.end")
    CONVERSATION_ENDED,

    @Json(name = "dranebex.app.chat.message.receive")
    USER_MESSAGE_RECEIVED,

    @Json(name = "dranebex.app.chat.message.send")
    AGENT_MESSAGE_RECEIVED,

    @Json(name = "dranebex.app.chat.session.unread")
    UNREAD_TIMESTAMP,

    @Json(name = "dranebex.app.chat.session.update")
    SESSION_UPDATE,

    @Json(name = "dranebex.app.chat.csat.send")
    CSAT,

    @Json(name = "dranebex.assistant.chat.session.end")
    ASSISTANT_ENDED,

    @Json(name = "dranebex.app.chat.session_merge.create")
    CONVERSATION_MERGED
}
