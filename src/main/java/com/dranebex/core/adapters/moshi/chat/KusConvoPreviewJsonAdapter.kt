/*
 * Maps the @KusConvoPreview-qualified preview between its JSON string and the preview types.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.adapters.moshi.KusConvoPreview
import com.dranebex.core.models.chat.AttachmentPreview
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.TextPreview
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * A conversation's "preview" attribute is the text of its last message.
 */
internal class KusConvoPreviewJsonAdapter {

    /**
     * A null preview reads as null; any string becomes a TextPreview.
     */
    @FromJson
    @KusConvoPreview
    fun fromJson(preview: String?): KusConversationPreview? = preview?.let { TextPreview(it) }

    /**
     * An attachment preview writes as null, so it reads back as null, not as an attachment.
     */
    @ToJson
    fun toJson(@KusConvoPreview preview: KusConversationPreview?): String? = when (preview) {
        is TextPreview -> preview.text
        is AttachmentPreview, null -> null
    }
}
