/*
 * Covers the screenshot request during a connected call. A pushed agent request shows a confirm
 * dialog, and confirming makes support leave the call screen. Support then returns on its own with
 * a preview that can be retaken or sent. backWithScreenshot is the return path used after both the
 * first take and the retake, and the last step checks what the API server stored and the upload
 * behind it. The call service is ended after each test.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.driver.stubs.SupportApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.app.call.incall.UjetCallActivity;

/** An agent asks for a screenshot of the app during a call: confirm, the app, preview, retake, send. */
@RunWith(RobolectricTestRunner.class)
public class SupportScreenshotRequestTest {

    /** Support steps aside for the app, comes back on its own and shows the screenshot it took. */
    private static DialogFragment backWithScreenshot(FragmentActivity call) throws InterruptedException {
        // Taking the screenshot must already have made the call screen finish.
        assertTrue(call.isFinishing());
        Intent back = null;
        // Polls for up to 50 steps, dropping started intents for other classes until one targets
        // UjetActivity.
        for (int i = 0; i < 50 && (back == null || !back.getComponent().getClassName().equals(UjetActivity.class.getName())); i++) {
            SupportScreens.idle(1);
            back = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(back);
        // Building UjetActivity from that intent makes it start the call screen again, which the
        // next lines check.
        Robolectric.buildActivity(UjetActivity.class, back).setup();
        SupportScreens.idle(10);
        Intent inCall = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UjetCallActivity.class.getName(), inCall.getComponent().getClassName());
        FragmentActivity screen = Robolectric.buildActivity(UjetCallActivity.class, inCall).setup().get();
        DialogFragment preview = SupportScreens.waitForDialog(screen, "ScreenshotPreviewDialogFragment");
        ImageView shot = preview.getDialog().findViewById(R.id.screenshot);
        assertTrue(shot.isShown());
        // The preview must hold a real bitmap, not just a visible view.
        assertNotNull(((BitmapDrawable) shot.getDrawable()).getBitmap());
        return preview;
    }

    @After
    public void hangUp() {
        SupportScreens.hangUp();
    }

    @Test
    public void theDriverConfirmsRetakesAndSendsAScreenshot() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        // A connected call, with callId set, is needed before an agent can make a request.
        FragmentActivity call = SupportScreens.inCall();

        SupportScreens.agentRequests("request_screenshots");
        SupportScreens.waitForDialog(call, "ScreenshotConfirmDialogFragment").getDialog()
                .findViewById(R.id.take_screenshot_button).performClick();
        // Lets support leave the call screen before backWithScreenshot checks that it is
        // finishing.
        SupportScreens.idle(2);
        DialogFragment preview = backWithScreenshot(call);

        preview.getDialog().findViewById(R.id.retake).performClick();
        SupportScreens.idle(2);
        // The retake is started from the screen that holds the preview, which must also finish.
        preview = backWithScreenshot(preview.requireActivity());

        preview.getDialog().findViewById(R.id.send).performClick();
        // With callId 7 the key is "calls/7/photos".
        String kind = "calls/" + SupportScreens.callId + "/photos";
        for (int i = 0; i < 100 && !server.stored.containsKey(kind); i++) SupportScreens.idle(1);
        List<JSONObject> sent = server.stored.get(kind);
        // Only one photo is stored although two were taken.
        assertEquals(1, sent.size());
        assertEquals("screenshot", sent.get(0).getString("photo_type"));
        // The stored s3_path must point to a non-empty upload.
        assertTrue(server.uploads.get(sent.get(0).getString("s3_path")).length > 0);
    }
}
