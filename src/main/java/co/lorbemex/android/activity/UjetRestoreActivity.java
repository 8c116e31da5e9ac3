/*
 * Recovers after a crash: static helpers start this activity in a new task with a message, the
 * throwable and a restore-type code. On start it shows a generic error toast, logs and flushes the
 * error, then acts on the code. It reopens the call, chat or in-app IVR screen, returns to the
 * host app, stops all three services, or restarts the entry screen, and it finishes itself on
 * every path.
 */
package co.lorbemex.android.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import co.lorbemex.android.R;
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity;
import co.lorbemex.android.app.call.incall.UjetCallActivity;
import co.lorbemex.android.app.chat.UjetChatActivity;
import co.lorbemex.android.internal.FeatureFlags;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.UjetCallService;
import co.lorbemex.android.service.UjetChatService;
import co.lorbemex.android.service.UjetInAppIvrCallService;

/**
 * The activity is displayed in case if it was a crash with Ujet UI
 * and the application should restart the call/chat back.
 */
public class UjetRestoreActivity extends Activity {
    /**
     * Intent extra keys shared by startRestore and onStart.
     */
    private static final String EXTRA_MESSAGE = "restore_message";
    private static final String EXTRA_THROWABLE = "restore_throwable";
    private static final String EXTRA_RESTORE_RESULT = "restore_type";
    /**
     * Restore-type codes; any value onStart does not match, including RESULT_ENTRY, restarts the
     * entry screen.
     */
    private static final int RESULT_ENTRY = 0;
    private static final int RESULT_CALL = 1;
    private static final int RESULT_CHAT = 2;
    private static final int RESULT_IN_APP_IVR = 3;
    private static final int RESULT_HOST_APP = 4;
    private static final int RESULT_RESTART_STOPPED = 5;

    public static void restoreWithError(Context ctx, String message, Throwable throwable) {
        startRestore(ctx, message, throwable, RESULT_ENTRY);
    }

    public static void restoreCall(Context ctx, String message, Throwable throwable) {
        startRestore(ctx, message, throwable, RESULT_CALL);
    }

    public static void restoreChat(Context ctx, String message, Throwable throwable) {
        startRestore(ctx, message, throwable, RESULT_CHAT);
    }

    public static void restoreInAppIvr(Context ctx, String message, Throwable throwable) {
        startRestore(ctx, message, throwable, RESULT_IN_APP_IVR);
    }

    public static void restoreHostApp(Context ctx, String message, Throwable throwable) {
        startRestore(ctx, message, throwable, RESULT_HOST_APP);
    }

    public static void restoreAfterStopAll(Context ctx, String message, Throwable throwable) {
        startRestore(ctx, message, throwable, RESULT_RESTART_STOPPED);
    }

    /**
     * The throwable travels through putExtra's Serializable overload and is read back with
     * getSerializableExtra; NEW_TASK lets a non-activity context start this.
     */
    private static void startRestore(Context ctx, String message, Throwable throwable,
                                     int restoreResult) {
        Intent intent = new Intent(ctx, UjetRestoreActivity.class);
        intent.putExtra(EXTRA_RESTORE_RESULT, restoreResult);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_THROWABLE, throwable);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (intent == null) {
            Logger.warn("No intent in UjetRestoreActivity");
            // Shouldn't be here, start over from the entry
            UjetInternal.startUjetActivity();
            finish();
            return;
        }

        Toast.makeText(this, R.string.ujet_error_call_unknown, Toast.LENGTH_LONG).show();

        // Get the stored exception and log it
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        Throwable throwable = (Throwable) intent.getSerializableExtra(EXTRA_THROWABLE);
        // Both values are needed to log; if either is missing logging is skipped but the restore
        // still runs.
        if (message != null && throwable != null) {
            Logger.error(throwable, message);
            Logger.flush();
        }

        // A missing extra defaults to RESULT_ENTRY, which the final else turns into the entry
        // screen.
        int restoreResult = intent.getIntExtra(EXTRA_RESTORE_RESULT, RESULT_ENTRY);
        FeatureFlags.isEnabled();
        if (restoreResult == RESULT_CALL) {
            // Finish and restore call
            Logger.info("Restore the call");
            UjetCallActivity.start(this);
        } else {
            FeatureFlags.isEnabled();
            if (restoreResult == RESULT_CHAT) {
                // Finish and restore chat
                Logger.info("Restore the chat");
                UjetChatActivity.start(this);
            } else if (restoreResult == RESULT_IN_APP_IVR) {
                // Finish and restore in-app ivr call
                Logger.info("Restore the in-app ivr");
                UjetInAppIvrActivity.start(this);
            } else if (restoreResult == RESULT_HOST_APP) {
                // Do nothing, just return to the host app
                Logger.info("Restore the host app");
            } else if (restoreResult == RESULT_RESTART_STOPPED) {
                Logger.info("Restore the host app after stop all services");
                // Stop all the ujet services
                stopServiceOfType(UjetCallService.class);
                stopServiceOfType(UjetChatService.class);
                stopServiceOfType(UjetInAppIvrCallService.class);
            } else {
                // Default behaviour, show entry
                Logger.info("Restore the entry");
                UjetInternal.startUjetActivity();
            }
        }
        // Runs after every branch, including after starting another screen, so this activity does
        // not stay open.
        finish();
    }

    /**
     * Stop failures are swallowed so one failing service does not keep the others from being
     * stopped.
     */
    private void stopServiceOfType(Class<? extends Service> serviceClazz) {
        Logger.info("Kill the service " + serviceClazz.getSimpleName());

        try {
            stopService(new Intent(this, serviceClazz));
        } catch (Exception ignored) {
            // Failed to stop, that is OK
        }
    }
}
