/*
 * Callback that thumbnail rows use to ask the host to drop an attachment.
 */
package com.dranebex.ui.ui.chat.input

import com.dranebex.ui.model.KusThumbnailFile

interface ThumbnailClickListener {

    fun removeClicked(thumbnailFile: KusThumbnailFile)

}
