/*
 * Installs a process-wide default uncaught-exception handler that takes over crashes whose stack
 * trace, or its direct cause's trace, has a frame in a class starting with co.lorbemex.android.
 * and passes every other crash to the handler that was the default before. For a crash it takes
 * over, it reads the last recorded crash from a private SharedPreferences file. If the same crash
 * repeated within the time window, it clears that record and restores either the host app or,
 * after stopping everything, a screen. Otherwise it records this crash and restores the call,
 * chat, in-app IVR or entry screen, depending on which service is running. It then kills its own
 * process.
 */
package co.lorbemex.android.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import co.lorbemex.android.activity.UjetRestoreActivity;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.UjetCallService;
import co.lorbemex.android.service.UjetChatService;
import co.lorbemex.android.service.UjetInAppIvrCallService;

/**
 * Handles uncaught exceptions that pass through co.lorbemex.android frames by restoring a UJET screen
 * and killing the process; all other exceptions go to the handler that was installed before.
 */
final class CrashRecoveryHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Used to open the crash preferences, to check which services are running and to launch the
     * restore screens.
     */
    private final Context context;
    /**
     * The default handler at install time, possibly null, in which case forwarded crashes get no
     * further handling.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final SharedPreferences prefs;

    private CrashRecoveryHandler(Context context,
                                 Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
        // The record is kept in a preferences file so it outlives the killed process and can be
        // compared on the next crash.
        this.prefs = context.getSharedPreferences(UJET_CRASH_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Wraps whatever handler is the current default. If the current default is already an instance
     * of this class, nothing is installed, so a second call does not add a second layer.
     */
    static void install(Context context) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof CrashRecoveryHandler) {
            Logger.log("UncaughtExceptionHandler is already installed");
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecoveryHandler(context, handler));
    }

    static final String UJET_CRASH_NAME = "co.lorbemex.android.crash";

    private static final String LAST_CRASH_TIME = "time";
    private static final String LAST_CRASH_CLASS = "cls";
    private static final String LAST_CRASH_MSG = "msg";
    private static final String LAST_CRASH_STACK_LINE = "st_line";
    private static final String LAST_CRASH_STACK_CLASS = "st_cls";
    private static final String LAST_CRASH_STACK_FILE = "st_file";
    private static final String LAST_CRASH_STACK_METHOD = "st_method";

    /**
     * 15 * 60 * 1000 = 900000 ms; a crash at 600000 ms after the recorded one falls inside the
     * window, one at 1000000 ms does not.
     */
    private static final long CRASH_THRESHOLD_MILLIS = 15 * 60 * 1000; // in millis

    /**
     * Does nothing when no handler was installed before.
     */
    private void forwardException(Thread thread, Throwable throwable) {
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // Only the throwable and its immediate cause are scanned, not deeper causes; a null
        // throwable leaves the flag false and is forwarded.
        boolean isCrashedByUjet = false;
        if (throwable != null && throwable.getStackTrace() != null) {
            for (StackTraceElement stack : throwable.getStackTrace()) {
                if (stack.getClassName().startsWith("co.lorbemex.android.")) {
                    isCrashedByUjet = true;
                    break;
                }
            }
        }
        if (!isCrashedByUjet && throwable != null && throwable.getCause() != null &&
                throwable.getCause().getStackTrace() != null) {
            for (StackTraceElement stack : throwable.getCause().getStackTrace()) {
                if (stack.getClassName().startsWith("co.lorbemex.android.")) {
                    isCrashedByUjet = true;
                    break;
                }
            }
        }

        if (!isCrashedByUjet) {
            forwardException(thread, throwable);
            return;
        }

        try {
            // With no stored record this is 0, so the difference is the whole current epoch time
            // and the window check fails.
            long lastTime = prefs.getLong(LAST_CRASH_TIME, 0);

            // Determine if the same exception occurred in the last 15 mins
            boolean crashedBefore = false;
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTime <= CRASH_THRESHOLD_MILLIS) {
                // Load last exception
                String name = prefs.getString(LAST_CRASH_CLASS, null);
                String msg = prefs.getString(LAST_CRASH_MSG, null);
                int line = prefs.getInt(LAST_CRASH_STACK_LINE, 0);
                String cls = prefs.getString(LAST_CRASH_STACK_CLASS, null);
                String file = prefs.getString(LAST_CRASH_STACK_FILE, null);
                String method = prefs.getString(LAST_CRASH_STACK_METHOD, null);
                // All six fields must match the stored record; a crash with a null message never
                // counts as a repeat.
                if (throwable.getClass().getName().equals(name) &&
                        throwable.getMessage() != null && throwable.getMessage().equals(msg) &&
                        throwable.getStackTrace() != null && throwable.getStackTrace().length > 0 &&
                        throwable.getStackTrace()[0].getLineNumber() == line &&
                        throwable.getStackTrace()[0].getClassName().equals(cls) &&
                        throwable.getStackTrace()[0].getFileName().equals(file) &&
                        throwable.getStackTrace()[0].getMethodName().equals(method)) {
                    crashedBefore = true;
                }
            }

            if (crashedBefore) {
                // Same crash repeated within 15 minutes: remove last exception info and stop restoring
                if (prefs.edit().clear().commit()) {
                    Log.d("UJET", "Cleared last exception");
                }

                // Looks for frames whose class name is exactly one of the three service classes,
                // unlike the package-prefix check above.
                boolean isCrashedByUjetComm = false;
                if (throwable != null && throwable.getStackTrace() != null) {
                    StackTraceElement[] stackTraceElements = throwable.getStackTrace();
                    for (StackTraceElement element : stackTraceElements) {
                        if (element.getClassName().equals(UjetCallService.class.getName()) ||
                                element.getClassName().equals(UjetChatService.class.getName()) ||
                                element.getClassName().equals(UjetInAppIvrCallService.class.getName())) {
                            isCrashedByUjetComm = true;
                            break;
                        }
                    }
                }
                if (!isCrashedByUjetComm && throwable != null && throwable.getCause() != null &&
                        throwable.getCause().getStackTrace() != null) {
                    StackTraceElement[] stackTraceElements = throwable.getCause().getStackTrace();
                    for (StackTraceElement element : stackTraceElements) {
                        if (element.getClassName().equals(UjetCallService.class.getName()) ||
                                element.getClassName().equals(UjetChatService.class.getName()) ||
                                element.getClassName().equals(UjetInAppIvrCallService.class.getName())) {
                            isCrashedByUjetComm = true;
                            break;
                        }
                    }
                }

                // A repeat inside a service first stops everything before restoring. Any other
                // repeat goes back to the host app instead of reopening a UJET screen.
                if (isCrashedByUjetComm) {
                    Log.d("UJET", "Same exception occurred in service");
                    UjetRestoreActivity.restoreAfterStopAll(context, "UNCAUGHT EXCEPTION 2", throwable);
                } else {
                    Log.d("UJET", "Same exception occurred");
                    UjetRestoreActivity.restoreHostApp(context, "UNCAUGHT EXCEPTION 2", throwable);
                }
            } else {
                Log.d("UJET", "Begin to restore last activity");

                // Otherwise save this crash info and restore the last screen
                String name = throwable.getClass().getName();
                String msg = throwable.getMessage();
                // Only the top frame is stored. An empty stack trace makes this index throw, which
                // lands in the catch below, so the crash is forwarded and nothing is recorded.
                StackTraceElement stack = throwable.getStackTrace()[0];

                // The timestamp is taken again here, so it may be slightly later than currentTime
                // above.
                if (prefs.edit()
                        .putLong(LAST_CRASH_TIME, System.currentTimeMillis())
                        .putString(LAST_CRASH_CLASS, name)
                        .putString(LAST_CRASH_MSG, msg)
                        .putInt(LAST_CRASH_STACK_LINE, stack.getLineNumber())
                        .putString(LAST_CRASH_STACK_CLASS, stack.getClassName())
                        .putString(LAST_CRASH_STACK_FILE, stack.getFileName())
                        .putString(LAST_CRASH_STACK_METHOD, stack.getMethodName())
                        .commit()) {
                    Log.d("UJET", "Saved last exception");
                }

                FeatureFlags.isEnabled();
                // The call service is checked first, then chat, then in-app IVR. If more than one
                // is running, the earlier one in this order decides the restore path.
                if (ProcessUtils.isServiceRunning(context, UjetCallService.class)) {
                    Log.d("UJET", "Crashed during the call. Will restore the call");
                    UjetRestoreActivity.restoreCall(context, "UNCAUGHT EXCEPTION", throwable);
                } else {
                    FeatureFlags.isEnabled();
                    if (ProcessUtils.isServiceRunning(context, UjetChatService.class)) {
                        Log.d("UJET", "Crashed during the chat. Will restore the chat");
                        UjetRestoreActivity.restoreChat(context, "UNCAUGHT EXCEPTION", throwable);
                    } else if (ProcessUtils.isServiceRunning(context, UjetInAppIvrCallService.class)) {
                        Log.d("UJET", "Crashed during the in-app ivr. Will restore the in-app ivr");
                        UjetRestoreActivity.restoreInAppIvr(context, "UNCAUGHT EXCEPTION", throwable);
                    } else {
                        Log.d("UJET", "Crashed before the comm. Will restore entry screen");
                        UjetRestoreActivity.restoreWithError(context, "UNCAUGHT EXCEPTION", throwable);
                    }
                }
            }

            // Runs after either restore branch, so a handled crash never reaches the previous
            // default handler.
            Process.killProcess(Process.myPid());
            System.exit(10);
        } catch (Exception e) {
            forwardException(thread, throwable);
        }
    }
}
