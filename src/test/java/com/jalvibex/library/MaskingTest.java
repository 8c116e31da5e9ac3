/*
 * Checks which screen regions the view mask tracker reports for a frame, and how it sets up
 * tracked web views. It uses the tracker LibraryContext holds from the app's start. show()
 * attaches content to a freshly resumed activity and idles the main looper so that layout has run
 * before any position is read. maskNow() asks the tracker for the regions of a 150 ms window
 * ending now, using the activity's display metrics. Tests compare the returned rectangles with the
 * views' screen coordinates, or inspect the WebView's settings, JavaScript interfaces and client
 * through Robolectric shadows.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvibex.library.views.FrameRegionResult;
import com.jalvibex.library.views.FrameSkipResult;
import com.jalvibex.library.views.ScrollFrame;
import com.jalvibex.library.views.ViewMaskTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Masking of views and web views, with the tracker the program's start made. */
@RunWith(RobolectricTestRunner.class)
public class MaskingTest {

    /**
     * Read when each test instance is created, after Robolectric has started the application.
     */
    private final ViewMaskTracker tracker = LibraryContext.getInstance().getViewMaskTracker();

    private Activity show(android.view.View content) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.get().setContentView(content);
        // Idling runs the pending layout pass; without it the views would still have zero size and
        // no screen location.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private FrameSkipResult maskNow(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        long now = System.currentTimeMillis();
        // The window covers the last 150 ms up to now.
        return tracker.computeMaskRegions(now - 150, now, 0, false, metrics);
    }

    /**
     * Flattens the result to the bare Rect of each frame, so tests can use contains and size.
     */
    private static List<Rect> rects(FrameSkipResult result) {
        List<Rect> rects = new ArrayList<>();
        for (ScrollFrame frame : result.rects) {
            rects.add(frame.value);
        }
        return rects;
    }

    @Test
    public void aTrackedFormIsMaskedWithItsTextFields() {
        LinearLayout form = new LinearLayout(RuntimeEnvironment.getApplication());
        form.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(form.getContext());
        label.setText("Card");
        EditText card = new EditText(form.getContext());
        form.addView(label, new LinearLayout.LayoutParams(200, 40));
        form.addView(card, new LinearLayout.LayoutParams(200, 60));
        Activity activity = show(form);

        // Only the container is tracked, yet its EditText child is expected among the masked
        // regions.
        tracker.trackView(form, false);
        FrameSkipResult result = maskNow(activity);

        // Rects mode means the regions come back as a list of rectangles.
        assertEquals(FrameRegionResult.Rects, result.mode);
        int[] at = new int[2];
        card.getLocationOnScreen(at);
        // The expected rectangle is the field's screen origin plus its layout size. With an origin
        // of (0,40), for example, that gives Rect(0,40,200,100).
        assertTrue(rects(result).contains(new Rect(at[0], at[1], at[0] + 200, at[1] + 60)));
    }

    @Test
    public void aPasswordFieldIsMaskedOnlyWhileItIsRelevant() {
        EditText password = new EditText(RuntimeEnvironment.getApplication());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout root = new LinearLayout(password.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // A plain field comes before the password field in the layout.
        root.addView(new EditText(password.getContext()), new LinearLayout.LayoutParams(300, 50));
        root.addView(password, new LinearLayout.LayoutParams(300, 50));
        Activity activity = show(root);

        tracker.trackView(password, false);
        // No region is expected while the password field lacks focus. The failure message prints
        // the regions and the focus state to show why.
        assertTrue(rects(maskNow(activity)) + " " + password.hasFocus(), maskNow(activity).rects.isEmpty());

        // After focus moves to it and the looper runs, the password field yields exactly one
        // region.
        password.requestFocus();
        ShadowLooper.idleMainLooper();
        assertEquals(1, maskNow(activity).rects.size());
    }

    @Test
    public void aTrackedWebViewGetsTheBridgeAndItsPageLoadsAreRecorded() throws Exception {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        LinearLayout root = new LinearLayout(web.getContext());
        root.addView(web, new LinearLayout.LayoutParams(300, 400));
        Activity activity = show(root);

        // Tracking enables JavaScript, adds the two named JavaScript interfaces and replaces the
        // client with the library's own.
        tracker.trackWebView(web);

        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("JalvibexJsListener"));
        assertNotNull(shadowOf(web).getJavascriptInterface("JalvibexNetworkJsListener"));
        assertTrue(web.getWebViewClient().getClass().getSimpleName().equals("JalvibexWebViewClient"));
        // The page callbacks are called directly to act out a page load on the replaced client.
        web.getWebViewClient().onPageStarted(web, "https://pay.example/checkout", null);
        web.getWebViewClient().onPageFinished(web, "https://pay.example/checkout");

        LibraryContext context = LibraryContext.getInstance();
        // Same order as CaptureTest's export: close the files, wait on the executor, then upload
        // the session's network events.
        context.getEventRecorder().closeAll();
        context.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        File out = new File(activity.getCacheDir(), "net.json");
        context.getEventRecorder().uploadNetworkEvents(Collections.singletonList(context.getSessionId()), 0, out.getPath());
        String network = new String(Files.readAllBytes(out.toPath()));
        // The load is recorded as a Before record and a Complete record that carry the page's
        // host.
        assertTrue(network, network.contains("\"Before\"") && network.contains("\"Complete\"") && network.contains("pay.example"));
    }

    @Test
    public void aPlainLinkInATrackedWebViewStaysInTheWebView() {
        Activity activity = show(new LinearLayout(RuntimeEnvironment.getApplication()));
        WebView web = new WebView(activity);
        // A plain client is already set before tracking, so trackWebView finds an existing client.
        web.setWebViewClient(new WebViewClient());
        activity.setContentView(web);

        tracker.trackWebView(web);

        // False leaves the link to the WebView itself, and no activity is started to open it.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.example/receipt"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
