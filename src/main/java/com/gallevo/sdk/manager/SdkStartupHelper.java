package com.gallevo.sdk.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.receiver.SetupReceiver;
import com.gallevo.sdk.utilities.SdkLogger;

/**
 * The SDK's start after setup and after each process start. start() arms the hourly SetupReceiver
 * alarm (request code 0), whose existence tells GallevoImpl2.isSetup that setup finished;
 * teardown cancels it. runStartup() is what the alarm does: restart the services of an SDK that
 * is set up.
 */
public class SdkStartupHelper {

    public static void start(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, SetupReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pendingIntent);
        SdkLogger.debug("SdkStartupHelper", "start", "Setup alarm set");
    }

    public static void runStartup(Context context) {
        GallevoImpl2.restartServices(context.getApplicationContext());
    }
}
