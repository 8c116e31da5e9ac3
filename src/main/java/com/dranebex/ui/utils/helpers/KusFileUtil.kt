/*
 * Reads attachment bytes through the application context's content resolver, and picks a
 * placeholder drawable from the MIME type.
 */
package com.dranebex.ui.utils.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.core.content.ContextCompat
import com.dranebex.core.DranebexCore
import com.dranebex.ui.R

/**
 * Files the customer attaches: their bytes, and the icon of their type.
 */
internal object KusFileUtil {

    /** The application's context, the one the chat part was started with. */
    val context: Context
        get() = DranebexCore.getInstance().context

    /**
     * Returns null when the stream cannot be opened or reading throws; the whole file is held in
     * memory.
     */
    fun getFileByteArray(contentType: String, uri: Uri, name: String): ByteArray? =
        try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }

    /**
     * A type starting with "image", such as image/png, gets the image placeholder; null and every
     * other type get the document icon.
     */
    fun getFileTypeDrawable(contentType: String?, context: Context): Drawable? =
        ContextCompat.getDrawable(
            context,
            if (contentType?.startsWith("image") == true) R.drawable.ic_kus_image_placeholder else R.drawable.ic_kus_document
        )
}
