/*
 * Receiver that only starts SdkMonitor for the application context, whatever the intent or
 * detector state. handleIntent delegates to processIntent, which starts the monitor at once on the
 * TaskRunner thread and otherwise posts the start there.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.manager.SdkMonitor;

public class WakeupReceiver extends BaseReceiver {

    @Override
    protected void handleIntent(Context context, Intent intent, boolean detectorRunning) {
        processIntent(context, intent);
    }

    @Override
    protected void processIntent(final Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == TaskRunner.getLooper()) {
            SdkMonitor.getInstance().start(appContext);
        } else {
            TaskRunner.post(context, new Runnable() {
                @Override
                public void run() {
                    SdkMonitor.getInstance().start(appContext);
                }
            });
        }
    }
}
