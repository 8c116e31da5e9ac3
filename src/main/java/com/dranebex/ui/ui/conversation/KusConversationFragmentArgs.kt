/*
 * Carries the conversation screen's two navigation arguments and converts them to and from a
 * Bundle under the same string keys. toBundle writes both values, and fromBundle reads them back.
 * When the id key is absent, fromBundle falls back to "-1", but the default-message key must
 * always be present.
 */
package com.dranebex.ui.ui.conversation

import android.os.Bundle
import androidx.navigation.NavArgs

data class KusConversationFragmentArgs(
    val openConversationWithId: String = "-1",
    val openNewConversationWithDefaultMessage: String?
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("openConversationWithId", this.openConversationWithId)
        result.putString("openNewConversationWithDefaultMessage", this.openNewConversationWithDefaultMessage)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusConversationFragmentArgs {
            bundle.classLoader = KusConversationFragmentArgs::class.java.classLoader
            val _openConversationWithId : String
            if (bundle.containsKey("openConversationWithId")) {
                // An id key that is present but holds null is rejected rather than replaced by
                // "-1".
                _openConversationWithId = bundle.getString("openConversationWithId") ?: throw IllegalArgumentException("Argument \"openConversationWithId\" is marked as non-null but was passed a null value.")
            } else {
                _openConversationWithId = "-1"
            }
            // The message value may be null, but its key must exist; a Bundle made by toBundle
            // always passes this check, because putString stores the key even for a null value.
            if (!bundle.containsKey("openNewConversationWithDefaultMessage")) {
                throw IllegalArgumentException("Required argument \"openNewConversationWithDefaultMessage\" is missing and does not have an android:defaultValue")
            }
            val _openNewConversationWithDefaultMessage : String?
            _openNewConversationWithDefaultMessage = bundle.getString("openNewConversationWithDefaultMessage")
            return KusConversationFragmentArgs(_openConversationWithId, _openNewConversationWithDefaultMessage)
        }
    }
}
