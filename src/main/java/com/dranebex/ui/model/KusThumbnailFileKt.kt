/*
 * Turns a picked file into a chat attachment stamped with the current time. That attachment then
 * becomes an upload model carrying the file's bytes. The second step returns null when the bytes
 * can't be read.
 */
@file:JvmName("KusThumbnailFileKt")

package com.dranebex.ui.model

import android.net.Uri
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.ui.utils.helpers.KusFileUtil
import java.util.Calendar

internal fun KusThumbnailFile.asChatAttachment(): KusChatAttachment {
    // One reading is used for both createdAt and updatedAt, so the two are equal.
    val timeInMillis = Calendar.getInstance().timeInMillis
    return KusChatAttachment(
        name = fileName ?: "",
        createdAt = timeInMillis,
        updatedAt = timeInMillis,
        contentType = fileType ?: "",
        contentLength = fileSize,
        link = uri.toString()
    )
}

internal fun KusChatAttachment.asNetworkModel(): KusUploadAttachment? {
    // The upload size comes from the bytes actually read, not from contentLength.
    val fileByteArray = KusFileUtil.getFileByteArray(contentType, Uri.parse(link), name) ?: return null
    return KusUploadAttachment(name, contentType, fileByteArray.size, fileByteArray, link)
}
