/*
 * Gets UJETHandler the way React Native would, as the first native module AppPackage creates, and
 * calls startUJET with and without a resumed host activity. With an activity, the driver id and
 * order id are stored in the "prefs" shared preferences and UjetActivity is started. Without one,
 * nothing is written and no activity starts.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactApplicationContext;
import com.lorbemex.UJETHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import co.lorbemex.android.activity.UjetActivity;

/** UJETHandler, as the JavaScript side calls it through the app's package. */
@RunWith(RobolectricTestRunner.class)
public class SupportUjetHandlerTest {

    private static UJETHandler handler(ReactApplicationContext context) {
        // Assumes UJETHandler is the first module in the list; the cast throws otherwise.
        return (UJETHandler) new AppPackage().createNativeModules(context).get(0);
    }

    @Test
    public void startUjetStoresTheDriverAndOpensSupport() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onHostResume makes this activity the context's current activity, which is the condition
        // the two tests differ on.
        context.onHostResume(activity);
        UJETHandler handler = handler(context);

        assertEquals("UJETHandler", handler.getName());
        handler.startUJET("driver-42", "Ana Ruiz", "ana@example.com", "order-7", "3.2.0", null);

        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertEquals("driver-42", prefs.getString("ujet_id", null));
        assertEquals("order-7", prefs.getString("ujet_order_id", null));
        // Nothing is stored under ujet_phone in this call.
        assertNull(prefs.getString("ujet_phone", null));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UjetActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withoutACurrentActivityNothingIsStoredOrOpened() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

        // No onHostResume here, so the context has no current activity.
        handler(context).startUJET("driver-42", "Ana Ruiz", null, null, null, null);

        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("ujet_id", null));
        // A null next intent means no activity was started at all.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
