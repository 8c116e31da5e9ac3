/*
 * Checks the video frames the screen capture produces from the resumed activity, using the
 * library's singletons, and provides runCapture for ReportTest too. runCapture alternates
 * advancing the paused main looper, where views are drawn, with short real sleeps that let the
 * capture's writer thread run. A fragment is a file listed in getVideoInfo, read as one line per
 * written frame. ScreenCapture keeps the last frame as a Bitmap so pixels can be checked.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.screencapture.CaptureType;
import com.jalvibex.library.screencapture.ScreenCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The screen capture, started by the app's start with the first resumed screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {

    @Test
    public void recordsTheResumedScreenIntoAVideoFragmentWithMaskedFieldsBlank() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(Color.BLUE);
        // A password field 300×60 sits at the top left of a blue background; it is focused and
        // tracked, so it is masked.
        EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(password, new FrameLayout.LayoutParams(300, 60));
        activity.setContentView(content);
        password.requestFocus();
        // Runs the pending focus change and layout before tracking starts.
        ShadowLooper.idleMainLooper();
        LibraryContext.getInstance().getViewMaskTracker().trackView(password, false);

        runCapture();

        Map.Entry<String, VideoInfoItem> fragment = LibraryContext.getInstance().getVideoInfo().getEntries().iterator().next();
        assertTrue(fragment.getValue().HasVideo);
        List<String> frames = Files.readAllLines(new File(fragment.getKey()).toPath(), StandardCharsets.UTF_8);
        // At least two frames must have been written during the run.
        assertTrue("frames written: " + frames.size(), frames.size() >= 2);

        Bitmap lastFrame = ScreenCapture.getInstance().getLastFrame();
        assertNotNull(lastFrame);
        // The frame's height is expected to equal the width of the configured screen size.
        int side = LibraryContext.getInstance().getRecordingSettings().getScreenSize().getWidth();
        float scale = LibraryContext.getInstance().getDeviceInfoProvider().getScale(activity, CaptureType.Video);
        assertEquals(side, lastFrame.getHeight());
        // drawn from the views, with the focused password field blanked out
        assertEquals(Color.BLUE, lastFrame.getPixel(Math.round(150 / scale), Math.round(200 / scale)));
        // A point inside the field, view (150,30), must read 0, which is fully transparent,
        // because the mask leaves it undrawn.
        assertEquals(0, lastFrame.getPixel(Math.round(150 / scale), Math.round(30 / scale)));
    }

    /** A screen whose window is secure is left out of the video. */
    @Test
    public void leavesASecureScreenOutOfTheVideo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FLAG_SECURE marks the window as secure before any content is shown.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(Color.BLUE);
        activity.setContentView(content);

        runCapture();

        Map.Entry<String, VideoInfoItem> fragment = LibraryContext.getInstance().getVideoInfo().getEntries().iterator().next();
        // the fragment opens with a blank paused frame, and the masked frames after it are dropped
        assertEquals(1, Files.readAllLines(new File(fragment.getKey()).toPath(), StandardCharsets.UTF_8).size());
        // No frame is kept for a secure screen.
        assertNull(ScreenCapture.getInstance().getLastFrame());
    }

    /** The capture runs on the main looper (drawing the views) and on its own thread (writing). */
    static void runCapture() throws InterruptedException {
        // 30 rounds advance the looper by 3 seconds in all and sleep about 600 ms in real time.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The real sleep gives the writer thread time to process frames, since idling the
            // looper does not advance that thread.
            Thread.sleep(20);
        }
    }
}
