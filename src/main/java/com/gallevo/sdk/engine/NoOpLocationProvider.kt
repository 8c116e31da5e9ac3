package com.gallevo.sdk.engine

import android.content.Context
import com.gallevo.sdk.manager.TripLifecycle

/**
 * A [TripLifecycle] that does not produce location data.
 *
 * Used as a fallback when no location provider is available.
 */
internal class NoOpLocationProvider : TripLifecycle {
    override fun teardownLocationUpdates(context: Context) {}
    override fun stopLocationUpdates(context: Context) {}
    /**
     * Reports that nothing was started, so callers never wait on location updates from this
     * provider.
     */
    override fun startLocationUpdates(context: Context): Boolean = false
    /**
     * The interval is ignored because no updates are ever produced.
     */
    override fun setIntervalMillis(millis: Long) {}
}
