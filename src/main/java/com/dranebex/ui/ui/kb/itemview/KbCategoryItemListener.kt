/*
 * Callback receiving the category whose row the user tapped.
 */
package com.dranebex.ui.ui.kb.itemview

import com.dranebex.core.models.kb.KusKbCategory

internal interface KbCategoryItemListener {
    fun onClick(category: KusKbCategory)
}
