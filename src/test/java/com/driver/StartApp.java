/*
 * Runs the whole app under Robolectric and prints what each part does instead of asserting it.
 * start runs the session capture, in-app support, driving and chat examples in that order.
 * Class-level hooks start the driving and chat servers before start and stop them afterwards,
 * while the support and capture examples start their own servers. printScreen walks an activity's
 * visible views for the support screen. run and sleep turn the chat provider's suspend calls and
 * waits into blocking steps.
 */
package com.driver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.driver.fcm.AppMessagingService;
import com.driver.standins.chat.ChatApiServer;
import com.driver.standins.chat.ChatPubSubServer;
import com.driver.stubs.SupportApiServer;
import com.dranebex.core.DranebexCore;
import com.dranebex.core.models.KusResult;
import com.dranebex.core.models.chat.KusChatMessage;
import com.dranebex.core.models.chat.KusConversation;
import com.dranebex.core.models.kb.KusKbCategory;
import com.dranebex.core.providers.KusChatProvider;
import com.dranebex.ui.Dranebex;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lorbemex.UJETHandler;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import co.lorbemex.android.activity.UjetActivity;
import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The program's start in its host here, Robolectric (README: "Start the program"). Robolectric
 * creates MainApplication from the manifest; this then does the React Native side's part and
 * prints what is on screen. Left out of the test run; started with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        captureExample();
        startSupport(app);
        drivingExample(app);
        chatExample();
    }

    /**
     * Kept in a static field so that the class-level hooks can start it before start runs and stop
     * it afterwards.
     */
    private static com.gallevo.stub.SdkAuthServer drivingServer;

    @BeforeClass
    public static void startDrivingStandIn() throws Exception {
        drivingServer = com.gallevo.stub.SdkAuthServer.start();
    }

    @AfterClass
    public static void stopDrivingStandIn() {
        drivingServer.stop();
    }

    /** Driving: what setup (started by MainApplication) answered, and a manual drive's start behind it. */
    private void drivingExample(Application app) {
        java.util.List<Object> answers = new java.util.ArrayList<>();
        // startDrive answers through a callback, and answers collects what it passes. The loop
        // idles the main looper in 100 ms steps, at most 100 times, so it gives up to 10 s of
        // looper time for the first answer.
        com.gallevo.sdk.Gallevo.startDrive(app, "trip-1", answers::add);
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Only the lines logged under the MainApplication tag that begin with Driving are printed.
        org.robolectric.shadows.ShadowLog.getLogsForTag("MainApplication").stream()
                .filter(l -> l.msg.startsWith("Driving")).forEach(l -> System.out.println(l.msg));
        System.out.println("  driving server calls: " + drivingServer.received());
        // When no answer came, the line says so. Otherwise the first answer is cast to the
        // operation result type and its error code is printed.
        System.out.println("  set up: " + com.gallevo.sdk.Gallevo.isSDKSetup(app) + "; startDrive: "
                + (answers.isEmpty() ? "no answer" : ((com.gallevo.sdk.GallevoOperationResult) answers.get(0)).getErrorCode()));
    }

    /** In-app support as the JavaScript side opens it: UJETHandler.startUJET, then the support screen. */
    private void startSupport(Application app) {
        SupportApiServer server = SupportApiServer.start();
        // The token that Firebase hands the app's messaging service on a first start.
        Robolectric.setupService(AppMessagingService.class).onNewToken("fcm-token-of-this-device");
        // The React context is built on the application and resumed with a plain activity, so
        // native modules created from it have a current activity.
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // The first native module of AppPackage is taken as the support handler, and the cast
        // throws if the package lists a different module first.
        UJETHandler handler = (UJETHandler) new AppPackage().createNativeModules(reactContext).get(0);
        handler.startUJET("driver-42", "Ana Ruiz", "ana@example.com", "order-7", "3.2.0", "+15550142");

        // The shadow returns the intent of the next activity started after the handler's start
        // call, and that intent is used to build the support activity.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        Activity support = Robolectric.buildActivity(UjetActivity.class, intent).setup().get();
        // 50 rounds, each of 100 ms of looper time plus a 20 ms real sleep, give about 5 s of
        // looper time and 1 s of wall time. This lets the support screen's work run on both the
        // looper and the background threads.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt during the sleep is kept by setting the thread's flag again.
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("Support API calls: " + server.received());
        printScreen(support);
    }

    /** The session capture: a touch on a screen and an event of the app, read back from the session's files. */
    private void captureExample() {
        // Any step may throw, and every exception is wrapped in IllegalStateException, so start
        // needs no throws clause.
        try {
            com.jalvibex.library.LibraryContext capture = com.jalvibex.library.LibraryContext.getInstance();
            com.jalvibex.library.events.storage.EventRecorder recorder = capture.getEventRecorder();
            Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
            long t = android.os.SystemClock.uptimeMillis();
            // Both events share the down time t, and the up event's time is t plus 80 ms. Both are
            // at the same point, 120, 300.
            activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 120, 300, 0));
            activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 80, android.view.MotionEvent.ACTION_UP, 120, 300, 0));
            recorder.addUserGeneralEvent(new com.jalvibex.library.serverapi.data.event.GeneralEvent("ride_accepted", new java.util.HashMap<>()));
            recorder.closeAll();
            // The empty task is submitted and awaited with get, so this thread blocks until the
            // capture executor has run it.
            capture.getExecutor().submit(() -> { }).get();
            java.util.List<String> session = java.util.Collections.singletonList(capture.getSessionId());
            java.io.File touches = new java.io.File(activity.getCacheDir(), "touches.json");
            java.io.File events = new java.io.File(activity.getCacheDir(), "events.json");
            // The uploads are pointed at the two files in the cache directory, which are then read
            // back and printed.
            recorder.uploadSkippedFramesAndTouches(session, 0, touches.getPath());
            recorder.uploadUserGeneralEvents(session, 0, events.getPath());
            System.out.println("Capture (" + capture.getPlatform() + ", token " + capture.getAppToken() + ") session " + capture.getSessionId());
            System.out.println("  touches: " + new String(java.nio.file.Files.readAllBytes(touches.toPath())));
            System.out.println("  events: " + new String(java.nio.file.Files.readAllBytes(events.toPath())));
            // A password input is set as the whole content at 300 by 60, focused and tracked. The
            // mask regions computed for the last 150 ms should include a rectangle over the input.
            android.widget.EditText password = new android.widget.EditText(activity);
            password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            activity.setContentView(password, new android.view.ViewGroup.LayoutParams(300, 60));
            password.requestFocus();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            capture.getViewMaskTracker().trackView(password, false);
            long now = System.currentTimeMillis();
            System.out.println("  masked while the password field has focus: " + capture.getViewMaskTracker()
                    .computeMaskRegions(now - 150, now, 0, false, activity.getResources().getDisplayMetrics()).rects.get(0).value);
            // 15 rounds of 100 ms looper time plus a 20 ms sleep give the screen capture about 1.5
            // s to record frames.
            for (int i = 0; i < 15; i++) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // The key of the first video fragment is a file path, and its line count is printed as
            // the number of frames.
            java.util.Map.Entry<String, com.jalvibex.library.data.VideoInfoItem> fragment = capture.getVideoInfo().getEntries().iterator().next();
            android.graphics.Bitmap frame = com.jalvibex.library.screencapture.ScreenCapture.getInstance().getLastFrame();
            // Frame pixels are read at view coordinates divided by the capture scale. The point
            // 150, 30 lies inside the 300 by 60 password field and 150, 200 lies below it, so the
            // two colours are printed side by side.
            float scale = capture.getDeviceInfoProvider().getScale(activity, com.jalvibex.library.screencapture.CaptureType.Video);
            System.out.println("  screen capture (" + capture.getRecordingSettings().getVideoMode() + "): fragment " + new java.io.File(fragment.getKey()).getName()
                    + " of " + java.nio.file.Files.readAllLines(new java.io.File(fragment.getKey()).toPath()).size() + " frames; last frame " + frame.getWidth() + "x" + frame.getHeight()
                    + ", password field #" + Integer.toHexString(frame.getPixel(Math.round(150 / scale), Math.round(30 / scale)))
                    + ", below it #" + Integer.toHexString(frame.getPixel(Math.round(150 / scale), Math.round(200 / scale))));
            // The capture server is built with the app token and stopped in finally, so it does
            // not outlive the report, even when sending throws.
            com.jalvibex.server.CaptureServer server = new com.jalvibex.server.CaptureServer(
                    "http://127.0.0.1:18931/capture-api/", capture.getAppToken()).start();
            try {
                // queueReport adds a report for this session. The future from sendReports blocks
                // on get until sending ends, and then its error is printed.
                capture.queueReport(new com.jalvibex.library.data.SendBundleInfo(capture.getSessionId(), "Map froze", "after accepting a ride", new java.util.HashMap<>()), false);
                System.out.println("  report sent: " + capture.sendReports().get().getError());
                for (com.jalvibex.server.CaptureServer.Issue issue : server.getIssues()) {
                    System.out.println("  server issue " + issue.id + ": " + issue.request.get("title") + ", bundle " + issue.bundle.length + " bytes");
                }
            } finally {
                server.stop();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- chat: its REST API and pub/sub stand-ins run before the app starts ----
    private static final ChatPubSubServer chatPubSub = new ChatPubSubServer();
    /**
     * Assigned in the BeforeClass hook, because its constructor takes the pub/sub server.
     */
    private static ChatApiServer chatApi;

    @BeforeClass
    public static void startChatStandIns() throws Exception {
        // The pub/sub server is started before the API server that is given it.
        chatPubSub.start(18712);
        chatApi = new ChatApiServer(chatPubSub);
        chatApi.start(18711);
    }

    @AfterClass
    public static void stopChatStandIns() throws Exception {
        // The servers are shut down in the reverse order of their start.
        chatApi.shutdown();
        chatPubSub.shutdown();
    }

    /**
     * The chat part as the host app uses it once MainApplication has started it: availability, a
     * new conversation, an agent's answer arriving over pub/sub (the stand-in plays the agent), the
     * unread count, the conversation read back, and the help centre's categories.
     */
    @SuppressWarnings("unchecked")
    private void chatExample() {
        // The result is not kept, because the call is made only for the instance it creates or
        // returns.
        Dranebex.Companion.getInstance();
        KusChatProvider chat = DranebexCore.Companion.getInstance().kusChatProvider();
        KusResult<?> available = null;
        // isChatAvailable is repeated up to 100 times until it returns a Success. If every attempt
        // fails, the last result is printed, and its data may be null.
        for (int i = 0; i < 100 && !(available instanceof KusResult.Success); i++) {
            available = run((scope, c) -> chat.isChatAvailable(c));
        }
        System.out.println("Chat: available " + available.getDataOrNull());
        sleep(2000); // the rest of the chat's start (tracking token, pub/sub) runs in the background
        KusResult<?> created = run((scope, c) -> chat.createConversation(List.of("My last trip is missing"), List.of(), null, null, c));
        // The data of createConversation is a Pair, and only its first element, the conversation,
        // is used here.
        KusConversation conversation = ((Pair<KusConversation, ?>) created.getDataOrNull()).getFirst();
        System.out.println("Chat: conversation " + conversation.getId() + " created");
        chatApi.agentMessage(conversation.getId(), "We found it, it will show within the hour");
        Integer unread = 0;
        // unread starts at 0 so that the loop runs. Each of up to 200 rounds idles the main
        // looper, reads the current count (which may be null), and sleeps 50 ms, for about 10 s at
        // most.
        for (int i = 0; i < 200 && (unread == null || unread == 0); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            unread = chat.observeUnreadCount().getValue();
            sleep(50);
        }
        System.out.println("Chat: unread messages " + unread);
        // Each returned element is cast to KusChatMessage to print its direction and body.
        List<Object> messages = (List<Object>) run((scope, c) -> chat.fetchChatMessages(conversation.getId(), 1, 20, c)).getDataOrNull();
        for (Object m : messages) {
            KusChatMessage message = (KusChatMessage) m;
            System.out.println("Chat:   " + message.getDirection() + " \"" + message.getBody() + "\"");
        }
        // The root category is fetched for Locale.US, and only its direct subcategories are
        // printed.
        KusKbCategory root = (KusKbCategory) run((scope, c) -> DranebexCore.Companion.getInstance().kusKbProvider().fetchRootCategory(Locale.US, c)).getDataOrNull();
        for (KusKbCategory category : root.getSubcategories()) {
            System.out.println("Help centre: " + category.getTitle() + " - " + category.getDescription());
        }
    }

    /**
     * The Java lambda receives the scope and the continuation. It passes the continuation on to
     * the provider's suspend call and returns either the result or the suspension marker, which
     * runBlocking resolves. An InterruptedException is rethrown unchecked.
     */
    private static KusResult<?> run(kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<? super KusResult<?>>, Object> block) {
        try {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An interruption becomes an unchecked exception, so callers need no try block.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Prints the activity's visible views, one a line, with the text that each shows. */
    static void printScreen(Activity activity) {
        System.out.println("On screen: " + activity.getClass().getName());
        printView(activity.getWindow().getDecorView(), "  ");
    }

    private static void printView(View view, String indent) {
        // A view that is not visible is skipped along with all its children, so only fully visible
        // branches print.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view without an id prints no id. Any other view shows its resource entry name after #.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // Children print one level deeper with two more spaces. For example, the decor view prints
        // at two spaces and its children at four.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printView(group.getChildAt(i), indent + "  ");
        }
    }
}
