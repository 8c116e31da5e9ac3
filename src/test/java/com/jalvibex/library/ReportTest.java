/*
 * Drives the report path end to end. Events and video fragments are recorded, a report is queued
 * through LibraryContext, and sendReports uploads it to a CaptureServer. The test then reads the
 * issue and its zip bundle back from that server. Each test runs the server at a fixed local
 * address with the app token and stops it afterwards. Queued reports are tracked as generations,
 * so an empty generation list after sending shows that every queued report was dealt with. Other
 * tests cover server replies that end the session, or that stop or kill the capture.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.storage.EventRecorder;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.server.CaptureServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Reports sent from the program's start to the stand-in of the capture server. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private static final String TOKEN = "driver-capture-token";

    private CaptureServer server;
    private LibraryContext context;

    @Before
    public void setUp() throws Exception {
        // start() returns the server itself, so it can be assigned in one step.
        server = new CaptureServer("http://127.0.0.1:18931/capture-api/", TOKEN).start();
        context = LibraryContext.getInstance();
    }

    @After
    public void tearDown() {
        // Stopping after every test frees the fixed port for the next test.
        server.stop();
    }

    private void report(String title) {
        // Queues a report for the current session with the given title, a steps text and no extra
        // fields.
        context.queueReport(new SendBundleInfo(context.getSessionId(), title, "steps", new HashMap<>()), false);
    }

    private void send() throws Exception {
        // sendReports returns a future, and waiting up to 20 seconds makes the assertions see the
        // finished upload.
        context.sendReports().get(20, TimeUnit.SECONDS);
    }

    /** The files of an issue's bundle, by name. */
    private static Map<String, String> bundle(CaptureServer.Issue issue) throws Exception {
        Map<String, String> files = new HashMap<>();
        // The zip is read from the bytes the server kept. For each entry, readAllBytes reads up to
        // the end of that entry, and the bytes are decoded with the default charset.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(issue.bundle))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                files.put(e.getName(), new String(zip.readAllBytes()));
            }
        }
        return files;
    }

    /**
     * A down and an up at (120,300), 80 ms apart; each tap yields a Begin and an End touch record.
     */
    private static void tap(View decor) {
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 300, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 120, 300, 0));
    }

    @Test
    public void aReportIsBundledAndUploadedWithItsEvents() throws Exception {
        View decor = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        EventRecorder recorder = context.getEventRecorder();
        recorder.addUserGeneralEvent(new GeneralEvent("route_opened", new HashMap<>()));
        recorder.addLog("log one");
        tap(decor);
        // the first batch of each file is written; later ones stay in the stores
        context.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        // A second batch is added after the barrier, so the bundle has to merge written files with
        // data still held in the stores.
        recorder.addUserGeneralEvent(new GeneralEvent("parcel_scanned", new HashMap<>()));
        recorder.addUserGeneralEvent(new GeneralEvent("door_closed", new HashMap<>()));
        recorder.addLog("log two");
        tap(decor);
        report("Map froze");

        send();

        assertEquals(1, server.getIssues().size());
        CaptureServer.Issue issue = server.getIssues().get(0);
        assertEquals("Map froze", issue.request.get("title").getAsString());
        Map<String, String> files = bundle(issue);
        // The message prints the entry names when an expected file is missing.
        assertTrue(files.keySet().toString(), files.keySet().containsAll(Arrays.asList("manifest.json", "touches.json", "internal_logs.json")));
        String events = files.get("user_events.json");
        // Events from both batches must be present.
        assertTrue(events, events.contains("route_opened") && events.contains("parcel_scanned") && events.contains("door_closed"));
        assertTrue(files.get("logs.json"), files.get("logs.json").contains("log two"));
        // Two taps, each giving Begin and End, make 4 touch events.
        assertEquals(files.get("touches.json"), 4, JsonParser.parseString(files.get("touches.json")).getAsJsonObject().getAsJsonArray("events").size());
        // The report's generation is removed once the upload succeeded.
        assertTrue(context.getGenerations().isEmpty());
    }

    /** Captures until the session holds the given number of fragments; a fragment runs up to 10 s. */
    private void captureUntil(int fragments) throws InterruptedException {
        // Stops as soon as the session lists enough fragments, or after 40 capture runs so a
        // stalled capture cannot loop forever.
        for (int i = 0; i < 40 && context.getVideoInfo().getKeys().size() < fragments; i++) {
            ScreenCaptureTest.runCapture();
        }
    }

    @Test
    public void aReportAfterTwoVideoFragmentsCarriesTheFramesOfBoth() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        // After two fragments exist, one more run makes sure the second fragment has frames
        // written.
        captureUntil(2);
        ScreenCaptureTest.runCapture();
        List<String> fragments = context.getVideoInfo().getKeys();
        // Each fragment file is read as lines, one per frame, whose first space-separated field is
        // the frame time in microseconds.
        List<String> first = Files.readAllLines(Paths.get(fragments.get(0)));
        List<String> second = Files.readAllLines(Paths.get(fragments.get(1)));
        report("Map froze");

        send();

        Map<String, String> files = bundle(server.getIssues().get(0));
        String movie = files.get("video.mp4");
        // the first fragment's frames, then the second's
        String opening = String.join("\n", first) + "\n" + second.get(0) + "\n";
        // Math.min keeps substring in range when the movie is shorter, so a short movie fails the
        // comparison instead of throwing.
        assertEquals(opening, movie.substring(0, Math.min(movie.length(), opening.length())));
        String[] frames = movie.split("\n");
        // the movie's times are those of its first and last frames (microseconds in the fragments)
        JsonObject time = JsonParser.parseString(files.get("manifest.json")).getAsJsonObject().getAsJsonObject("time");
        // Microseconds divided by 1000 give milliseconds. A first frame at 5000000 µs, for
        // example, gives a start of 5000.
        assertEquals(Long.parseLong(first.get(0).split(" ")[0]) / 1000, time.get("start").getAsLong());
        assertEquals(Long.parseLong(frames[frames.length - 1].split(" ")[0]) / 1000, time.get("end").getAsLong());
    }

    @Test
    public void aFragmentStartedAfterAnOlderOneWasRemovedGetsAFileOfItsOwn() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        captureUntil(2);
        ScreenCaptureTest.runCapture();
        List<String> fragments = context.getVideoInfo().getKeys();
        // the older fragment's file is removed; the one being recorded stays
        context.getFragmentStore().removeFragments(context.getSessionId(), new File(fragments.get(0)).lastModified(), true);
        // The second fragment's start time is saved before capturing more, to check afterwards
        // that it did not change.
        long secondStart = context.getVideoInfo().get(fragments.get(1)).TimestampMs;

        captureUntil(3);

        assertEquals(3, context.getVideoInfo().getKeys().size());
        // An unchanged start time shows the third fragment got a new entry instead of reusing the
        // second's.
        assertEquals(secondStart, context.getVideoInfo().get(fragments.get(1)).TimestampMs);
    }

    @Test
    public void anEndedSessionKeepsTheReportForTheNextTry() throws Exception {
        // With single-use sessions the first upload ends the session, so only one of the two
        // reports goes through on this send.
        server.setSingleUseSessions(true);
        report("first");
        report("second");

        send();

        assertEquals(1, server.getIssues().size());
        // The report that did not go out stays queued as one generation.
        assertEquals(1, context.getGenerations().size());
        // A second send uploads the remaining report and clears the queue.
        send();
        assertEquals(2, server.getIssues().size());
        assertTrue(context.getGenerations().isEmpty());
    }

    @Test
    public void theServerStopAndKillCodesEndTheCaptureAndDropTheReport() throws Exception {
        // After a stop reply the capture stops taking touches and the report is dropped, but the
        // app is not marked killed.
        server.stopApp(TOKEN);
        report("stopped");
        send();
        assertTrue(context.shouldSkipTouches());
        assertTrue(context.getGenerations().isEmpty());
        assertFalse(context.isKilled());

        // After a kill reply the app is marked killed and the report is dropped too. Neither reply
        // leaves an issue on the server.
        server.killApp(TOKEN);
        report("killed");
        send();
        assertTrue(context.isKilled());
        assertTrue(context.getGenerations().isEmpty());
        assertEquals(0, server.getIssues().size());
    }
}
