/*
 * Holds shared keys for intent extras, regex patterns for links and images, and the page size used
 * for network paging.
 */
package com.dranebex.ui.utils

object KusUiConstants {
    object Intent {
        const val FROM_PUSH_NOFICATION = "from_push_notification"
        const val PUSH_NOTIFICATION_ID = "pushNotificationId"
        const val SHOW_CHAT = "show_chat"
        const val SHOW_KB = "show_kb"
        const val WIDGET_TYPE = "widget_type"
        const val OPEN_CONVERSATION_WITH_ID = "openConversationWithId"
        const val OPEN_NEW_CONVERSATION_WITH_DEFAULT_MESSAGE =
            "openNewConversationWithDefaultMessage"
    }

    object RegexPattern {
        /**
         * Matches http or https links; the last character cannot be . , ; : ! or ? so trailing
         * sentence punctuation is left out.
         */
        const val URL: String =
            "(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"
        const val IMAGE: String = "!\\[.*]\\(.*\\)"
    }

    object Network {
        const val PAGE_SIZE = 20
    }
}
