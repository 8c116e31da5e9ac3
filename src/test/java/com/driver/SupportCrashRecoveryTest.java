/*
 * Drives the crash handler that Ujet.init installs, giving it a real exception thrown by
 * UjetActivity and checking what the restore screen does afterwards. A security manager refuses
 * the handler's process exit, so the handler can be called twice in one test. On the first crash
 * the restore screen shows a toast and relaunches UjetActivity. On the same crash again it starts
 * nothing. The manager is removed in finally so that later tests in the JVM can exit normally.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import co.lorbemex.android.Ujet;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.activity.UjetRestoreActivity;

/** A crash inside support restores its entry screen once; the same crash again returns to the app. */
@RunWith(RobolectricTestRunner.class)
public class SupportCrashRecoveryTest {

    /** The handler ends the process (System.exit); here that exit is refused so the test goes on. */
    private static final class NoExit extends SecurityManager {
        /**
         * Throwing here turns the handler's System.exit into a SecurityException instead of ending
         * the test JVM.
         */
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }

        /**
         * Left empty so every other permission check passes; the inherited check would consult the
         * access policy and could refuse ordinary test operations.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    /**
     * Takes the next activity start that Robolectric recorded and asserts that it targets
     * UjetRestoreActivity. It then builds that activity from the same intent through setup, so the
     * activity's own create and resume logic runs.
     */
    private static Activity restore(Application app) {
        Intent restore = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(UjetRestoreActivity.class.getName(), restore.getComponent().getClassName());
        return Robolectric.buildActivity(UjetRestoreActivity.class, restore).setup().get();
    }

    @Test
    @SuppressWarnings("removal")
    public void aCrashInSupportRestoresItsEntryScreenOnceThenTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from no default handler, so the handler read back below is the one that init
        // installs and not one left by another test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Ujet.init(app); // as in a new process: the handler is installed for this application
        RuntimeException crash = null;
        try {
            // Null arguments make startFromBundle throw, which gives the handler an exception
            // raised from inside support; fail throws an AssertionError, which the catch below
            // does not take.
            UjetActivity.startFromBundle(null, null);
            fail("support opened without a context");
        } catch (RuntimeException e) {
            crash = e;
        }
        // Installed only after the exception is captured and just before the handler runs.
        System.setSecurityManager(new NoExit());
        try {
            // Calls the installed handler directly on the test thread instead of letting an
            // uncaught exception end the thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // Robolectric records the kill of the test's own process id instead of performing it.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            Activity first = restore(app);
            assertEquals("Support stopped unexpectedly.", ShadowToast.getTextOfLatestToast());
            // On its first run the restore screen relaunches support's entry screen.
            assertEquals(UjetActivity.class.getName(),
                    Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(first.isFinishing());

            // The same exception a second time: the restore screen now starts nothing, leaving the
            // user in the app, and still finishes.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            Activity second = restore(app);
            assertNull(Shadows.shadowOf(app).getNextStartedActivity());
            assertTrue(second.isFinishing());
        } finally {
            // Removed even when an assertion fails, because a manager that refuses exit would
            // affect every later test.
            System.setSecurityManager(null);
        }
    }
}
