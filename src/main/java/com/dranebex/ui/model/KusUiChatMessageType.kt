package com.dranebex.ui.model

/** What a chat row shows: text, an attachment, or an image linked in the text. */
enum class KusUiChatMessageType {
    TEXT,
    ATTACHMENT,
    IMAGE_LINK
}

/** A message of the customer's while it is on its way. */
enum class KusUIChatMessageState {
    SENDING,
    FAILED,
    SENT
}

/** Why chat messages could not be loaded. */
enum class KusUIChatMessageError {
    AUTH_ERROR,
    OTHER_ERROR
}
