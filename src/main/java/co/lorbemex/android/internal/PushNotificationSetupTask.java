/*
 * A Runnable that posts a fixed confirmation notification through PushNotifier, using the
 * application context held by the shared push setup.
 */
package co.lorbemex.android.internal;

import co.lorbemex.android.app.dialog.PushNotifier;

public final class PushNotificationSetupTask implements Runnable {

    final PushSetup pushSetup;

    public PushNotificationSetupTask(PushSetup pushSetup) {
        this.pushSetup = pushSetup;
    }

    @Override
    public void run() {
        // Let developers know push notifications are configured
        PushNotifier notifier = new PushNotifier(pushSetup.appContext);
        notifier.showNotification(100000, "Push notification successfully configured!");
    }

}
