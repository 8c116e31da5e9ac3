/*
 * Navigation arguments for the end-chat sheet, carrying one required conversation id that
 * round-trips through a Bundle under the key conversationId.
 */
package com.dranebex.ui.ui.chat.end

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

internal data class KusEndChatBottomSheetArgs(val conversationId: String) : NavArgs {
    @Suppress("unused")
    fun toBundle(): Bundle {
        return Bundle().apply { putString("conversationId", conversationId) }
    }

    companion object {
        @Suppress("unused")
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusEndChatBottomSheetArgs {
            bundle.classLoader = KusEndChatBottomSheetArgs::class.java.classLoader
            // A missing key and a present but null value fail with separate
            // IllegalArgumentException messages, so every built instance has a non-null id.
            return KusEndChatBottomSheetArgs(
                bundle.containsKey("conversationId").also { exists ->
                    if (!exists) throw IllegalArgumentException("Required argument \"conversationId\" is missing and does not have an android:defaultValue")
                }.let { bundle.getString("conversationId") }
                    ?: throw IllegalArgumentException("Argument \"conversationId\" is marked as non-null but was passed a null value.")
            )
        }
    }
}
