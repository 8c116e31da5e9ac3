package com.gallevo.sdk.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.receiver.WakeupReceiver;
import com.gallevo.sdk.utilities.SdkLogger;

/**
 * Keeps a set-up SDK alive: while started, a WakeupReceiver alarm every 15 minutes starts it
 * again, which restarts the services of the SDK.
 */
public class SdkMonitor {
    private static final SdkMonitor INSTANCE = new SdkMonitor();

    public static SdkMonitor getInstance() {
        return INSTANCE;
    }

    public void start(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, wakeupIntent(appContext));
        GallevoImpl2.restartServices(appContext);
    }

    public void stop(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(wakeupIntent(appContext));
    }

    /** The trip service stopped: the wakeup alarm stays, so the SDK is started again later. */
    public void onTripServiceStopped(Service service) {
        SdkLogger.debug("SdkMonitor", "onTripServiceStopped", "Trip service stopped");
    }

    private static PendingIntent wakeupIntent(Context appContext) {
        return PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, WakeupReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    }
}
