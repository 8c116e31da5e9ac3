/*
 * Wraps category description text as its own list item model.
 */
package com.dranebex.ui.ui.kb.itemview

internal data class KusKbCategoryDescription(val description: String)
