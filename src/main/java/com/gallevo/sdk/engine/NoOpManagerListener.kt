package com.gallevo.sdk.engine

import android.content.Context
import com.gallevo.sdk.manager.SettingsPolicy

/**
 * A [SettingsPolicy] that does nothing: no activity updates are started, stopped or torn down.
 */
internal class NoOpManagerListener : SettingsPolicy {
    override fun stopActivityUpdates(context: Context) {}
    override fun teardownActivityUpdates(context: Context) {}
    /**
     * Returning false reports that no activity updates were started, so callers do not wait for
     * a connection.
     */
    override fun startActivityUpdates(context: Context): Boolean = false
}
