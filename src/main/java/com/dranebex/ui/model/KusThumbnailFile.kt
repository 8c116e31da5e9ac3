/*
 * Describes a picked file either as an image with an optional thumbnail bitmap or as a plain
 * document, both keyed by a Uri.
 */
package com.dranebex.ui.model

import android.graphics.Bitmap
import android.net.Uri

sealed class KusThumbnailFile(open val uri: Uri) {
    data class Image(override val uri: Uri, val thumbnail: Bitmap?) : KusThumbnailFile(uri)
    data class Document(override val uri: Uri) : KusThumbnailFile(uri)

    /**
     * These mutable properties sit in the sealed base class body, so the data subclasses' equals
     * and hashCode ignore them.
     */
    var fileName: String? = null
    var fileType: String? = null
    var fileSize = 0L
    var displayFileSize: String? = null
}
