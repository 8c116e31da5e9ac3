/*
 * Last step of the package-replaced config flow, posted by ConfigFetchCallback: it stops the trip
 * service when no SDK instance exists, and otherwise marks setup complete and stops the service if
 * the instance still has no vehicle manager.
 */
package com.gallevo.sdk.receiver;

import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.services.ServiceController;

class SetupCheckTask implements Runnable {

    final ConfigFetchCallback callback;

    SetupCheckTask(ConfigFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        GallevoImpl2 gallevo = GallevoImpl2.getInstance(callback.context);
        if (gallevo == null) {
            ServiceController.stopService(callback.context);
            return;
        }
        gallevo.onSetupComplete();
        if (gallevo.getVehicleManager() == null) {
            ServiceController.stopService(callback.context);
        }
    }
}
