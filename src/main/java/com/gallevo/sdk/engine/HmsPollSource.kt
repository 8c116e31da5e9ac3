/*
 * Passes raw locations through a GpsStreamFilter and stores what comes out. processLocation turns
 * each Location into a GPS stamped with its receipt time and adds it to the filter. The filter's
 * listener converts each snapshot back to GPS, logs its raw and smoothed values, and saves it to
 * the DataStore. handleStop resets the filter's windows.
 */
package com.gallevo.sdk.engine

import android.location.Location
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.manager.dataprovider.LocationHandler
import com.gallevo.sdk.utilities.GpsStreamFilter
import com.gallevo.sdk.utilities.LocationSnapshot
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils
import java.util.Locale

internal class HmsPollSource(private val dataStore: DataStore) : LocationHandler {
    private val gpsSmoother = GpsStreamFilter(object : GpsStreamFilter.Listener {
        override fun onSnapshot(gpsSample: LocationSnapshot, isPrimed: Boolean) {
            // Each smoothed sample is converted back to GPS before logging and storing.
            val gps = SdkUtils.toGps(gpsSample)
            SdkLogger.verbose(
                "HmsLocationUpdateManager\$Companion\$createLowFreqManager\$locationHandler\$1\$estimatedSpeedTrackerStreaming\$1",
                "processEstimatedSpeed",
                String.format(
                    Locale.US,
                    "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, estSpeed=%f",
                    gps.timestamp,
                    gps.latitude,
                    gps.longitude,
                    gps.rawSpeed,
                    gps.smoothedLatitude,
                    gps.smoothedLongitude,
                    gps.estimatedSpeed
                )
            )
            dataStore.save(gps)
        }
    })

    override fun handleStop() {
        // Clearing the windows keeps points from a stopped session from being smoothed together
        // with those of the next one.
        gpsSmoother.resetWindows()
    }

    override fun processLocation(location: Location) {
        val gps = GPS.Builder(SdkUtils.locationToGps(location)
        ).setReceivedAtTimestamp(SdkClock.getCurrentTime())
            .build()
        gpsSmoother.addPoint(gps)
    }
}
