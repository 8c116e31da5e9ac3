/*
 * Declares the callback that receives the KusMLLChild the user clicked.
 */
package com.dranebex.ui.ui.chat.itemview

import com.dranebex.core.models.chat.KusMLLChild

internal interface MLLClickListener {
    public fun mllClicked(data: KusMLLChild)
}
