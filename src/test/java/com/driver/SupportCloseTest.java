/*
 * Checks that an error handled by the error presenter finishes a support screen that is already
 * open, after the main looper has been drained.
 */
package com.driver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import co.lorbemex.android.internal.ServiceLocator;

/** An error that support can't get past sends close_sdk, which closes its open screens. */
@RunWith(RobolectricTestRunner.class)
public class SupportCloseTest {

    @Test
    public void anErrorThatSupportCantGetPastClosesItsOpenScreen() {
        Activity support = SupportScreens.open();
        assertFalse(support.isFinishing());

        ServiceLocator.createErrorPresenter(RuntimeEnvironment.getApplication()).handleError(1);
        // The close arrives through work posted to the main looper, so isFinishing stays false
        // until the looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(support.isFinishing());
    }
}
