/*
 * Receives each location fix through processLocation and a stop signal through handleStop.
 */
package com.gallevo.sdk.manager.dataprovider

import android.location.Location

interface LocationHandler {
    fun processLocation(location: Location)

    fun handleStop()
}
