package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.manager.PartialTripFixer;
import com.gallevo.sdk.receiver.DriveEventDispatcher;

/**
 * Runs the drive event dispatcher and the partial trip fixer for a context.
 */
final class ServiceStartTask implements Runnable {

    /**
     * Runs the dispatcher first, then the partial-trip handling, on the same context.
     */
    final Context context;

    ServiceStartTask(Context appContext) {
        this.context = appContext;
    }

    @Override
    public void run() {
        DriveEventDispatcher.dispatchContext(context);
        PartialTripFixer.handlePartialTripOnProcessStart(context);
    }

}
