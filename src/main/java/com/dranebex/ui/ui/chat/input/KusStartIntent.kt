package com.dranebex.ui.ui.chat.input

import android.content.Intent

/**
 * Start intent model.
 */
data class KusStartIntent(val intent: Intent, val permissionCode: Int)
