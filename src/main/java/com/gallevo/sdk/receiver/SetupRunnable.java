/*
 * Runnable SetupReceiver posts to the TaskRunner; it calls SdkStartupHelper.runStartup with the
 * application context of the stored context.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;

import com.gallevo.sdk.manager.SdkStartupHelper;

class SetupRunnable implements Runnable {

    final Context appContext;

    SetupRunnable(SetupReceiver receiver, final Context context) {
        appContext = context;
    }

    @Override
    public void run() {
        SdkStartupHelper.runStartup(appContext.getApplicationContext());
    }

}
