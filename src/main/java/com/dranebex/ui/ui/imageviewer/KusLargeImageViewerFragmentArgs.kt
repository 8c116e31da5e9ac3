/*
 * Carries the viewer's two required navigation arguments to and from a Bundle: the conversation id
 * and the URL of the image to open first. They are stored under the keys conversationId and
 * current_image_url.
 */
package com.dranebex.ui.ui.imageviewer

import android.os.Bundle
import androidx.navigation.NavArgs

internal data class KusLargeImageViewerFragmentArgs(
    val conversationId: String,
    val currentImageUrl: String
) :
    NavArgs {
    /**
     * fromBundle(toBundle()) returns an equal object, since both methods use the same keys.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("conversationId", this.conversationId)
        result.putString("current_image_url", this.currentImageUrl)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusLargeImageViewerFragmentArgs {
            val __conversationId: String?
            bundle.setClassLoader(KusLargeImageViewerFragmentArgs::class.java.getClassLoader())
            // conversationId is checked first, so if both keys are missing the error names
            // conversationId.
            if (bundle.containsKey("conversationId")) {
                __conversationId = bundle.getString("conversationId")
                if (__conversationId == null) {
                    throw IllegalArgumentException("Argument \"conversationId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"conversationId\" is missing and does not have an android:defaultValue")
            }
            // A missing key and a key holding null both throw IllegalArgumentException, each with
            // its own message.
            return if (bundle.containsKey("current_image_url")) {
                val currentImageUrl: String = bundle.getString("current_image_url")
                    ?: throw IllegalArgumentException("Argument \"current_image_url\" is marked as non-null but was passed a null value.")
                KusLargeImageViewerFragmentArgs(__conversationId, currentImageUrl)
            } else {
                throw IllegalArgumentException("Required argument \"current_image_url\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
