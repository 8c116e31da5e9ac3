package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.server.CaptureServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
        server = new CaptureServer("http://127.0.0.1:18931/capture-api/", TOKEN).start();
        context = LibraryContext.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void report(String title) {
        context.queueReport(new SendBundleInfo(context.getSessionId(), title, "steps", new HashMap<>()), false);
    }

    private void send() throws Exception {
        context.sendReports().get(20, TimeUnit.SECONDS);
    }

    @Test
    public void aReportIsBundledAndUploadedWithItsEvents() throws Exception {
        context.getEventRecorder().addUserGeneralEvent(new GeneralEvent("ride_accepted", new HashMap<>()));
        report("Map froze");

        send();

        assertEquals(1, server.getIssues().size());
        CaptureServer.Issue issue = server.getIssues().get(0);
        assertEquals("Map froze", issue.request.get("title").getAsString());
        List<String> names = new ArrayList<>();
        String userEvents = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(issue.bundle))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
                if (e.getName().equals("user_events.json")) {
                    userEvents = new String(zip.readAllBytes());
                }
            }
        }
        assertTrue(names.toString(), names.contains("manifest.json") && names.contains("touches.json") && names.contains("internal_logs.json"));
        assertTrue(userEvents, userEvents.contains("ride_accepted"));
        assertTrue(context.getGenerations().isEmpty());
    }

    @Test
    public void anEndedSessionKeepsTheReportForTheNextTry() throws Exception {
        server.setSingleUseSessions(true);
        report("first");
        report("second");

        send();

        assertEquals(1, server.getIssues().size());
        assertEquals(1, context.getGenerations().size());
        send();
        assertEquals(2, server.getIssues().size());
        assertTrue(context.getGenerations().isEmpty());
    }

    @Test
    public void theServerStopAndKillCodesEndTheCaptureAndDropTheReport() throws Exception {
        server.stopApp(TOKEN);
        report("stopped");
        send();
        assertTrue(context.shouldSkipTouches());
        assertTrue(context.getGenerations().isEmpty());
        assertFalse(context.isKilled());

        server.killApp(TOKEN);
        report("killed");
        send();
        assertTrue(context.isKilled());
        assertTrue(context.getGenerations().isEmpty());
        assertEquals(0, server.getIssues().size());
    }
}
