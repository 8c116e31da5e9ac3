/*
 * Task that NoPowerLocationUpdateReceiver posts after starting the trip service from outside the
 * TaskRunner thread: run records the potential trip start, and execute stops the service again
 * when no SDK instance or vehicle manager exists.
 */
package com.gallevo.sdk.receiver;

import com.gallevo.sdk.engine.ScheduledTask;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.services.ServiceController;
import com.gallevo.sdk.utilities.SdkLogger;

class NoPowerCallback implements ScheduledTask {

    final NoPowerLocationUpdateReceiver receiver;

    NoPowerCallback(NoPowerLocationUpdateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void execute() {
        GallevoImpl2 gallevo = GallevoImpl2.getInstance(receiver.appContext);
        if (gallevo == null || gallevo.getVehicleManager() == null) {
            // Undoes the service start made just before this task was posted.
            ServiceController.stopService(receiver.appContext);
        }
    }

    @Override
    public void run() {
        SdkLogger.debug("NoPowerLocationUpdateReceiver$1", "run", "Detected potential auto trip using NoPowerUpdate");
        receiver.startDetection();
    }
}
