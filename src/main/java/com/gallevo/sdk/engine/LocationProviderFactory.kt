/*
 * Chooses and builds the location, sensor and activity sources used during trips. Each location
 * method first checks whether a platform service is available, either Google Play services or HMS.
 * When the service is missing, it falls back to a NoOpLocationProvider that starts nothing. The
 * two HMS location methods differ only in their sample handler and update interval.
 */
package com.gallevo.sdk.engine

import android.content.Context
import com.gallevo.sdk.data.TimeConstants
import com.gallevo.sdk.manager.TripLifecycle
import com.gallevo.sdk.utilities.PublicApiUtility

internal class LocationProviderFactory {
    internal abstract class Factory

    private class DefaultFactory : Factory()

    companion object {
        private val defaultFactory = DefaultFactory()

        @JvmStatic
        fun createLocationProvider(context: Context): TripLifecycle {
            // When Play services are present, updates run through NoPowerLocationUpdateManager at
            // the one-second interval from TimeConstants.
            return if (PublicApiUtility.isGooglePlayServicesAvailable2(context)) {
                NoPowerLocationUpdateManager(
                    context,
                    TimeConstants.getOneSecondMillis(),
                )
            } else {
                NoOpLocationProvider()
            }
        }

        @JvmStatic
        fun createHmsLocationProvider(context: Context, dataStore: DataStore): TripLifecycle {
            val useHms = PublicApiUtility.shouldUseHms(context)
            val hmsService = if (useHms) PublicApiUtility.getHmsDataService() else null
            // HMS is used only when it is both preferred and its data service is available;
            // otherwise no location updates are produced.
            return if (useHms && hmsService != null) {
                HmsLocationProvider(
                    hmsService.hmsLocationService,
                    HmsPollSource(dataStore),
                    TimeConstants.getOneSecondMillis(),
                )
            } else {
                NoOpLocationProvider()
            }
        }

        @JvmStatic
        fun createSensorHub(context: Context, dataStore: DataStore): SensorHub {
            return SensorHub.create(context, dataStore)
        }

        @JvmStatic
        fun createHmsPollingProvider(context: Context, dataStore: DataStore): TripLifecycle {
            val useHms = PublicApiUtility.shouldUseHms(context)
            val hmsService = if (useHms) PublicApiUtility.getHmsDataService() else null
            return if (useHms && hmsService != null) {
                // Polls every 500 ms into a LocationSampleHandler, where the HMS location provider
                // uses HmsPollSource at one second.
                HmsLocationProvider(
                    hmsService.hmsLocationService,
                    LocationSampleHandler(dataStore),
                    500L,
                )
            } else {
                NoOpLocationProvider()
            }
        }

        @JvmStatic
        fun createActivityProvider(
            context: Context,
            motionListener: RawMotionManager.MotionListener,
        ): RawMotionManager = RawMotionManager(context, motionListener)
    }
}
