/*
 * Runnable BaseReceiver posts to the TaskRunner when the trip service already runs; it only calls
 * runSetup with the stored receiver, context and intent.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;

class ReceiverTask implements Runnable {

    final Context context;
    final Intent intent;
    final BaseReceiver receiver;

    ReceiverTask(BaseReceiver receiver, final Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        BaseReceiver.runSetup(receiver, context, intent);
    }
}
