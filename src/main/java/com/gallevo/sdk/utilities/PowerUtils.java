/*
 * Reports whether battery-saver states are active, returning false on Android versions too old to
 * expose them.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PowerUtils {
    public static boolean isLocationPowerSaveMode(Context context) {
        if (!PermissionUtils.isPieOrAbove()) {
            return false;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Any location power-save mode other than no change counts as true.
        return powerManager.getLocationPowerSaveMode() != PowerManager.LOCATION_MODE_NO_CHANGE;
    }

    public static boolean isPowerSaveMode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isPowerSaveMode();
        } else {
            return false;
        }
    }
}
