/*
 * Receives the last known location, which may be null.
 */
package com.gallevo.sdk.manager.dataprovider

import android.location.Location

interface LocationUpdateCallback {
    fun onLocationReceived(lastKnownLocation: Location?)
}
