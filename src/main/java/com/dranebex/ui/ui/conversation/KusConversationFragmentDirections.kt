/*
 * Builds NavDirections for the two navigation actions that leave the conversation screen. Each one
 * pairs a fixed action id from R.id with a Bundle holding conversationId and defaultMessage.
 * Callers reach the private direction classes only through the companion factories, and the outer
 * class cannot be instantiated.
 */
package com.dranebex.ui.ui.conversation

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dranebex.ui.R

class KusConversationFragmentDirections private constructor() {
    private data class ActionOpenConversation(
        val conversationId: String? = "1",
        val defaultMessage: String? = null
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.action_open_conversation

        override val arguments: Bundle
            get() {
                // A new Bundle is built on every read, and null values are still written under
                // their keys, so both keys are always present in the result.
                val result = Bundle()
                result.putString("conversationId", this.conversationId)
                result.putString("defaultMessage", this.defaultMessage)
                return result
            }
    }

    private data class ShowConversation(
        val conversationId: String? = "1",
        val defaultMessage: String? = null
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.show_conversation

        override val arguments: Bundle
            get() {
                // Same layout as ActionOpenConversation; only the action id differs.
                val result = Bundle()
                result.putString("conversationId", this.conversationId)
                result.putString("defaultMessage", this.defaultMessage)
                return result
            }
    }

    companion object {
        fun actionOpenConversation(conversationId: String? = "1", defaultMessage: String? =
                null): NavDirections =
                ActionOpenConversation(conversationId, defaultMessage)

        fun showConversation(conversationId: String? = "1", defaultMessage: String? = null):
                NavDirections = ShowConversation(conversationId, defaultMessage)
    }
}
