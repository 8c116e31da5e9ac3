/*
 * Carries the chat screen's navigation arguments, a conversation ID and an optional prefilled
 * message, to and from a Bundle under fixed keys.
 */
package com.dranebex.ui.ui.chat

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class KusChatFragmentArgs(
  val conversationId: String? = "1",
  val defaultMessage: String? = null,
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("conversationId", this.conversationId)
    result.putString("defaultMessage", this.defaultMessage)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): KusChatFragmentArgs {
      // The class loader is set before any read so the bundle unparcels with this class's loader.
      bundle.classLoader = KusChatFragmentArgs::class.java.classLoader
      val __conversationId : String?
      if (bundle.containsKey("conversationId")) {
        // A key that is present with a null value stays null rather than taking the "1" default.
        __conversationId = bundle.getString("conversationId")
      } else {
        __conversationId = "1"
      }
      val __defaultMessage : String?
      if (bundle.containsKey("defaultMessage")) {
        __defaultMessage = bundle.getString("defaultMessage")
      } else {
        __defaultMessage = null
      }
      return KusChatFragmentArgs(__conversationId, __defaultMessage)
    }
  }
}
