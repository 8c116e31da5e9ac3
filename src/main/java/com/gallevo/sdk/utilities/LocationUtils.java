package com.gallevo.sdk.utilities;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationUtils {
    /**
     * Determines whether location services are enabled. Below Android Pie only
     * the high accuracy location mode counts as enabled.
     *
     * @param context the context used to query the location settings.
     * @return true if location is enabled, false otherwise.
     */
    public static boolean isLocationEnabled(final Context context) {
        if (PermissionUtils.isPieOrAbove()) {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else {
            // Stays 0 if the setting is missing, which counts as disabled.
            int locationMode = 0;

            // This is the value of LOCATION_MODE_HIGH_ACCURACY.
            final int LOCATION_MODE_HIGH_ACCURACY = 3;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
            }

            return locationMode == LOCATION_MODE_HIGH_ACCURACY;
        }
    }
}
