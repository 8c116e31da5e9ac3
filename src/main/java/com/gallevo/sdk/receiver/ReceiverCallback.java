/*
 * Task BaseReceiver posts after starting the trip service itself: run performs runSetup for the
 * stored receiver and intent, and execute stops the service when no SDK instance or no vehicle
 * manager exists, undoing that start.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.engine.ScheduledTask;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.services.ServiceController;

class ReceiverCallback implements ScheduledTask {

    final Context context;
    final Intent intent;
    final BaseReceiver receiver;

    ReceiverCallback(BaseReceiver receiver, final Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void execute() {
        GallevoImpl2 gallevo = GallevoImpl2.getInstance(context);
        if (gallevo == null || gallevo.getVehicleManager() == null) {
            ServiceController.stopService(context);
        }
    }

    @Override
    public void run() {
        BaseReceiver.runSetup(receiver, context, intent);
    }
}
