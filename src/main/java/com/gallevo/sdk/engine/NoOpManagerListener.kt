package com.gallevo.sdk.engine

import android.content.Context
import com.gallevo.sdk.manager.SettingsPolicy

/**
 * A [SettingsPolicy] that never starts or stops the SDK automatically.
 */
internal class NoOpManagerListener : SettingsPolicy {
    override fun onStart(context: Context) {}
    override fun onStop(context: Context) {}
    /**
     * Returning false keeps automatic start logic from ever starting the SDK through this
     * listener.
     */
    override fun shouldStart(context: Context): Boolean = false
}
