/*
 * Exercises the library's recording paths under Robolectric. It relies on the application class
 * having started the library, so LibraryContext already holds an EventRecorder, an executor and a
 * session id. Each test feeds data in through a public entry point, such as recorder calls,
 * dispatched touches, a crash file, a tracked web socket or shared preferences. It then reads back
 * what was stored. Most reads go through export, which closes the recorder's files, waits on the
 * executor and runs one upload method for the current session into a JSON file in the cache
 * directory.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.driver.MainApplication;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.events.storage.EventRecorder;
import com.jalvibex.library.nativecrash.NativeCrashHandler;
import com.jalvibex.library.network.websocket.TrackedWebSocket;
import com.jalvibex.library.resourcestore.ResourceStateStore;
import com.jalvibex.library.resourcestore.migration.PreferencesMigrator;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The capture part's jobs, each from the program's start (MainApplication). */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Taken from the singleton before each test, so every test writes into the same session the
     * app's start opened.
     */
    private LibraryContext context;
    private EventRecorder recorder;

    /**
     * Runs before each test, so the recorder matches whatever LibraryContext holds at that moment.
     */
    @Before
    public void setUp() {
        context = LibraryContext.getInstance();
        recorder = context.getEventRecorder();
    }

    /** Closes the session's files, waits for their writes and exports one category. */
    private JSONObject export(String name, Exporter exporter) throws Exception {
        // Closing first lets the following barrier cover any writes the close queues, so the
        // upload sees complete files.
        recorder.closeAll();
        // An empty task submitted and awaited acts as a barrier behind the recorder's queued work.
        // After 5 seconds get throws TimeoutException instead of hanging the test.
        context.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".json");
        // Only the current session's key is exported, and the file at out is then parsed whole as
        // one JSON object.
        exporter.export(Collections.singletonList(context.getSessionId()), out.getPath());
        return new JSONObject(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Lets each test hand export the single upload method it checks, as a lambda. Declaring
     * Exception lets upload methods with checked exceptions fit.
     */
    private interface Exporter {
        void export(java.util.List<String> keys, String path) throws Exception;
    }

    @Test
    public void startsFromTheAppWithItsTokenAndOverlaysEachStartedActivity() {
        // The running application is the app's own class, so the library's setup at start has
        // already run; the token and platform checked next come from that setup.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals("driver-capture-token", context.getAppToken());
        assertEquals("react", context.getPlatform());

        // setup() takes the activity through create, start and resume, which is when the library's
        // lifecycle handling can add its view to the decor.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertNotNull(activity.getWindow().getDecorView().findViewById(R.id.jalvibex_invisible_view));
    }

    @Test
    public void eventsLogsAndTracesAreStoredAndExported() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ride", Collections.singletonList(7));
        recorder.addUserGeneralEvent(new GeneralEvent("ride_accepted", params));
        recorder.addLog("driver online");
        recorder.addTrace("speed", new TraceEvent(System.currentTimeMillis(), 42));
        // A trace whose name starts with three underscores is treated as a system trace. It shows
        // up in the system export, and getTrace("view") returns it by the name without the prefix.
        recorder.addTrace("___view", new TraceEvent(System.currentTimeMillis(), "MainScreen"));

        // Each export calls closeAll again; later exports in the same test still find the data
        // written before the first close.
        JSONObject events = export("events", (k, p) -> recorder.uploadUserGeneralEvents(k, 0, p));
        JSONObject event = events.getJSONArray("events").getJSONObject(0);
        assertEquals("ride_accepted", event.getString("name"));
        // a list parameter is stored as its JSON text
        assertEquals("[7]", event.getJSONObject("params").getString("ride"));
        // The events export carries a format version, which is 1 here.
        assertEquals(1, events.getInt("version"));

        JSONObject logs = export("logs", (k, p) -> recorder.uploadLogs(k, 0, p));
        assertEquals("driver online", logs.getJSONArray("logs").getJSONObject(0).getString("message"));

        JSONObject user = export("user", (k, p) -> recorder.uploadUserTraces(k, 0, p));
        JSONObject speed = user.getJSONArray("traces").getJSONObject(0);
        assertEquals("speed", speed.getString("name"));
        // A numeric value such as 42 is exported with the type "Number".
        assertEquals("Number", speed.getString("type"));
        JSONObject system = export("system", (k, p) -> recorder.uploadSystemTraces(k, 0, p));
        assertTrue(system.toString().contains("MainScreen"));
        assertEquals("MainScreen", recorder.getTrace("view"));
    }

    @Test
    public void internalLogExportTellsWhetherAnErrorWasLogged() throws Exception {
        // Logging an error marks the internal log, so writeInternalLogs later returns true and the
        // written file holds the message.
        Logger.error("t", "upload failed", new IllegalStateException());
        // The log is rotated and the executor drained before writing, so the logged error is
        // already in a finished file.
        recorder.rotateInternalLog(true);
        context.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "internal.json");

        assertTrue(recorder.writeInternalLogs(out.getPath()));
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("upload failed"));
    }

    @Test
    public void touchesOnAnActivityAreRecorded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();

        // All three events share the down time t, so they form one gesture: down at (10,20), a
        // move to (30,40) 50 ms later, and up at 90 ms.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 30, 40, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 30, 40, 0));

        JSONArray touches = export("touches", (k, p) -> recorder.uploadSkippedFramesAndTouches(k, 0, p)).getJSONArray("events");
        // Each of the three motion events becomes one touch record. Begin and End carry the same
        // id, and the move keeps its raw x of 30.
        assertEquals(3, touches.length());
        assertEquals("Begin", touches.getJSONObject(0).getString("type"));
        assertEquals("End", touches.getJSONObject(2).getString("type"));
        assertEquals(touches.getJSONObject(0).getString("id"), touches.getJSONObject(2).getString("id"));
        assertEquals(30, touches.getJSONObject(1).getInt("x"));
    }

    @Test
    public void touchesInsideSkippedFramesAreLeftOutOfTheExport() throws Exception {
        long t = System.currentTimeMillis();
        // A skip window from t+1000 to t+2000 is recorded before the touches.
        recorder.addSkipFrame(new SkipFrameEvent(t + 1000, SkipFrameEvent.Type.Start));
        recorder.addSkipFrame(new SkipFrameEvent(t + 2000, SkipFrameEvent.Type.End));
        // Touches at t+500, t+1500 and t+2500: only the middle one falls inside the skip window,
        // so the export keeps 2.
        for (long at : new long[] {t + 500, t + 1500, t + 2500}) {
            TouchEvent touch = new TouchEvent(at);
            // Every touch is marked Begin, so only the timestamp decides whether it is kept.
            touch.type = TouchEvent.Type.Begin.toString();
            recorder.addTouchEvent(touch);
        }

        JSONArray touches = export("skips", (k, p) -> recorder.uploadSkippedFramesAndTouches(k, 0, p)).getJSONArray("events");
        assertEquals(2, touches.length());
        assertEquals(t + 500, touches.getJSONObject(0).getLong("timestamp"));
        assertEquals(t + 2500, touches.getJSONObject(1).getLong("timestamp"));
    }

    @Test
    public void nativeCrashFilesOfAnEarlierRunAreReportedAndRemoved() throws Exception {
        // A file named like a crash record from an earlier run is placed in the store's native
        // crash directory.
        File crash = new File(context.getFragmentStore().getNativeCrashesPath(), "crashInfo_1");
        Files.write(crash.toPath(), "SIGSEGV in libtrip.so\n#00 pc 0001".getBytes(StandardCharsets.UTF_8));

        // Returns true because a crash file was found and handled; the file is deleted as part of
        // that.
        assertTrue(NativeCrashHandler.handleNativeCrashes(false, "test"));
        assertFalse(crash.exists());
        // the report's sending, with no server here, is over before the next test
        java.util.concurrent.FutureTask<Void> sent = new java.util.concurrent.FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs one task at a time in order, so when this empty task finishes, the
        // send queued before it has ended.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(sent);
        sent.get(20, TimeUnit.SECONDS);
        // The crash report is saved under the first generation, and its title is "Native crash: "
        // followed by the file's first line, here "SIGSEGV in libtrip.so".
        int generation = context.getGenerations().get(0).Generation;
        SendBundleInfo report = context.getFragmentStore().loadSendBundleInfo(generation, StorageType.Files);
        assertEquals("Native crash: SIGSEGV in libtrip.so", report.Title);
        assertTrue(report.CrashInfo.isNdkCrash);
        // With the crash file gone, a second call finds nothing and returns false.
        assertFalse(NativeCrashHandler.handleNativeCrashes(false, "test"));
    }

    @Test
    public void trackedWebSocketRecordsItsTraffic() throws Exception {
        MockWebServer server = new MockWebServer();
        CountDownLatch closed = new CountDownLatch(1);
        // The server side echoes the first message back prefixed with "echo " and then starts a
        // normal close with code 1000.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                ws.send("echo " + text);
                ws.close(1000, "bye");
            }
        }));
        server.start(0);
        // The TrackedWebSocket sits between OkHttp and the test. OkHttp calls its forwarding
        // listener, which passes events on to the listener set here, and send goes through the
        // delegate socket.
        TrackedWebSocket tracked = new TrackedWebSocket();
        tracked.setListener(new WebSocketListener() {
            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Replying to the server's close completes the closing handshake; without it
                // OkHttp would not call onClosed and the latch would time out.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                closed.countDown();
            }
        });
        OkHttpClient client = new OkHttpClient();
        // The delegate must be set before send. The connection is opened with the forwarding
        // listener so that open, message and close are all seen by the tracker.
        tracked.setDelegate(client.newWebSocket(new Request.Builder().url(server.url("/live")).build(), tracked.getForwardingListener()));
        tracked.send("ping");
        // The latch opens only after the full exchange: ping sent, echo received, close from the
        // server, then the close reply.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        server.shutdown();

        String network = export("network", (k, p) -> recorder.uploadNetworkEvents(k, 0, p)).toString();
        // The network export holds an open record, the echoed text and a close record.
        assertTrue(network.contains("\"open\""));
        assertTrue(network.contains("echo ping"));
        assertTrue(network.contains("\"close\""));
    }

    @Test
    public void preferencesUnderACustomNameMoveToTheDefaultFile() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Builds a preferences file under a custom name, holding one value, a version and the
        // store's name key; commit writes it synchronously before the migration reads it.
        app.getSharedPreferences("custom", 0).edit().putInt("jalvibex:lastTouchId", 41)
                .putInt(ResourceStateStore.KEY_VERSION, 1).putString(ResourceStateStore.KEY_NAME, "custom").commit();

        // Migrates from a store opened under the custom name into the default file.
        PreferencesMigrator.migratePreferences(app, new ResourceStateStore(app, "custom"), true);

        String target = ResourceStateStore.getDefaultPreferencesName(app);
        // The value 41 is now in the default file, and the custom file has been cleared.
        assertEquals(41, app.getSharedPreferences(target, 0).getInt("jalvibex:lastTouchId", 0));
        assertTrue(app.getSharedPreferences("custom", 0).getAll().isEmpty());
    }
}
