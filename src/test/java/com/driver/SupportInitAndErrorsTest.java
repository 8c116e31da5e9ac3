/*
 * Covers two paths. First, Ujet.init rejects an empty setting that it reads from the library's
 * config preferences. Second, the error presenter handles an error code. A listener that reports
 * the error as handled stops the presenter from dialing, while one that returns false leads to the
 * dialer opening with the fallback number. In both cases the close_sdk local broadcast is sent,
 * and a receiver registered here counts it.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import co.lorbemex.android.Ujet;
import co.lorbemex.android.UjetOption;
import co.lorbemex.android.internal.ServiceLocator;

/** Ujet.init's settings checks, and what happens with an error (UjetErrorListener, dialing support, close_sdk). */
@RunWith(RobolectricTestRunner.class)
public class SupportInitAndErrorsTest {

    /**
     * Writes one key into the config preferences, expects init to throw, and returns the
     * exception's message; the finally removes the key so the next call and other tests see it
     * unset again.
     */
    private static String initFailure(Application app, String key, String value) {
        // commit writes synchronously, so the value is in place before init reads it.
        app.getSharedPreferences("co.lorbemex.android.internal.config", Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
        try {
            Ujet.init(app);
            // fail throws an AssertionError, which the RuntimeException catch does not take, so an
            // init that passes fails the test; the return only satisfies the compiler.
            fail("init passed with an empty " + key);
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        } finally {
            app.getSharedPreferences("co.lorbemex.android.internal.config", Context.MODE_PRIVATE).edit()
                    .remove(key).commit();
        }
    }

    @Test
    public void initFailsWithAnEmptyCompanyKeyOrSubdomain() {
        Application app = RuntimeEnvironment.getApplication();

        assertEquals("Please 'co.lorbemex.android.companyKey' in AndroidManifest.xml",
                initFailure(app, "company_key", ""));
        assertEquals("Please put 'co.lorbemex.android.subdomain' in AndroidManifest.xml",
                initFailure(app, "subdomain", ""));
    }

    @Test
    public void anErrorGoesToTheListenerAndElseDialsSupportAndSupportCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // The fallback number set here is what the dialer should receive when no listener handles
        // the error.
        Ujet.init(app, new UjetOption.Builder().setFallbackPhoneNumber("+15550100").build());
        final List<String> closed = new ArrayList<>();
        // A local receiver counts every close_sdk broadcast across both errors.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed.add(intent.getAction());
            }
        }, new IntentFilter("co.lorbemex.broadcast.close_sdk"));

        final List<Integer> heard = new ArrayList<>();
        // List.add returns true, so this listener reports the error as handled.
        Ujet.setUjetErrorListener(code -> heard.add(code));
        ServiceLocator.createErrorPresenter(app).handleError(1);
        // Drains the main looper so the presenter's posted work and the broadcast are delivered
        // before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(1), heard);
        // A handled error opens no dialer.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals(1, closed.size());

        // This listener returns false, so the presenter goes on to dial.
        Ujet.setUjetErrorListener(code -> false);
        ServiceLocator.createErrorPresenter(app).handleError(1001);
        ShadowLooper.idleMainLooper();

        // Robolectric records the dialer start instead of opening it; the intent's data is the
        // fallback number as a tel: URI.
        Intent dial = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        // close_sdk is sent whether or not the listener handled the error, so the count reaches
        // two.
        assertEquals(2, closed.size());
    }
}
