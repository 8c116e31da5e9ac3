package com.dranebex.ui.ui.chat.input

/**
 * Request permission model.
 */
data class KusRequestPermission(val manifestString: String, val permissionCode: Int)
