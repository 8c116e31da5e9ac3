/*
 * A started, unbound service whose start requests wake the threads waiting on
 * GallevoImpl2.setupLock, signalling that the service is running; it always returns START_STICKY.
 */
package com.gallevo.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.utilities.SdkLogger;

public class GallevoService extends Service {

    @Override
    public void onDestroy() {
        SdkLogger.debug("GallevoService", "onDestroy", "Gallevo Service destroyed.");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkLogger.debug("GallevoService", "onStartCommand", "Gallevo Service started.");
        int operation = -1;
        int die = Service.START_STICKY;

        if (intent != null) {
            operation = intent.getIntExtra("calledFrom", operation);
        } else {
            // a restarted service is treated as a start request
            operation = 1;
        }

        // Only operation 1 does anything; any other code falls through and just returns
        // START_STICKY.
        switch (operation) {
            case 1:
                // tell the SDK that the service is up
                synchronized (GallevoImpl2.setupLock) {
                    // notifyAll must be called while holding the lock's monitor, otherwise it
                    // throws IllegalMonitorStateException.
                    GallevoImpl2.setupLock.notifyAll();
                }
                break;
        }
        return die;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
