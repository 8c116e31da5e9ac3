/*
 * Holds the URL of one image shown as a page in the large image viewer.
 */
package com.dranebex.ui.ui.imageviewer

internal data class KusLargeImage(val url: String)
