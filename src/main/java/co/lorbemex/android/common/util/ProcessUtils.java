/*
 * Asks the ActivityManager whether a given service class is running.
 */
package co.lorbemex.android.common.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Looks at the services of this process.
 */
public final class ProcessUtils {

    private ProcessUtils() {
    }

    /** Whether a service of the given class is running. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE sets no limit on the list. On recent Android versions this call
        // returns only the caller's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Fully qualified names are compared, so a class with the same simple name in another
            // package does not match.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
