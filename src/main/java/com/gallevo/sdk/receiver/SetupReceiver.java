/*
 * Receiver whose two entry points both run SDK startup for the application context. On the
 * TaskRunner thread runStartup is called at once and again by the posted SetupRunnable; on other
 * threads only the posted call happens.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.manager.SdkStartupHelper;

public class SetupReceiver extends BaseReceiver {

    @Override
    protected void handleIntent(Context context, Intent intent, boolean detectorRunning) {
        Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == TaskRunner.getLooper()) {
            SdkStartupHelper.runStartup(appContext);
        }
        TaskRunner.post(appContext, new SetupRunnable(this, appContext));
    }

    @Override
    protected void processIntent(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == TaskRunner.getLooper()) {
            SdkStartupHelper.runStartup(appContext);
        }
        TaskRunner.post(appContext, new SetupRunnable(this, appContext));
    }
}
