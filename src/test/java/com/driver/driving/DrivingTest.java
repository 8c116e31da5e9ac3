/*
 * Checks how the Gallevo driving SDK behaves after MainApplication's setup was refused. The setup
 * result is read from MainApplication's log, and each static API is then called on the Robolectric
 * application to check the error code or null answer it gives when not set up. SdkAuthServer runs
 * once for the whole class and records the requests it receives. Asynchronous jobs report from the
 * SDK's worker thread, so answer keeps the first callback result and await alternates main-looper
 * idling with short sleeps until that result appears. @Before waits for the setup log line, so
 * every test starts after setup has finished.
 */
package com.driver.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoVehicleInfo;
import com.gallevo.sdk.GallevoVehicleTagging;
import com.gallevo.sdk.GallevoVehicleTaggingOperationResult;
import com.gallevo.sdk.debug.GallevoDebug;
import com.gallevo.sdk.feedback.GallevoFeedback;
import com.gallevo.sdk.insurance.GallevoInsurance;
import com.gallevo.stub.SdkAuthServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The driving part as MainApplication starts it: setup is refused by the SDK-key check (the
 * server stand-in always refuses), and each job answers as the part does behind that refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {
    /**
     * Shared by all tests and started once before the first, so received() covers requests from
     * the whole class, not just one test.
     */
    private static SdkAuthServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkAuthServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the value is there (the part answers from its worker thread). */
    private static <T> T await(Supplier<T> value) {
        // At most 200 rounds, each advancing the main looper by 50 ms and sleeping 20 ms of real
        // time, so about 4 s of real waiting before the AssertionError.
        for (int i = 0; i < 200; i++) {
            T v = value.get();
            if (v != null) {
                return v;
            }
            // Idling delivers what the worker posted to the main thread, and the real sleep gives
            // the worker thread time to run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on polling instead of failing.
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("no answer");
    }

    private static String setupLog() {
        // Only the first MainApplication line with the prefix counts. The result is null until one
        // is logged, which keeps await waiting.
        return ShadowLog.getLogsForTag("MainApplication").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("Driving setup: ")).findFirst().orElse(null);
    }

    /** The error code that an asynchronous job reports to its callback. */
    private static GallevoErrorCode answer(Consumer<GallevoOperationCallback> job) {
        List<GallevoOperationResult> results = new ArrayList<>();
        // results::add serves as the callback and the first result decides. Its error code may be
        // null, which the teardown test reads as success.
        job.accept(results::add);
        return await(() -> results.isEmpty() ? null : results.get(0)).getErrorCode();
    }

    @Before
    public void waitForSetup() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric creates a fresh application for each test, so each test waits for its own
        // setup log line.
        await(DrivingTest::setupLog);
    }

    @Test
    public void setupIsRefusedByTheSdkKeyCheck() {
        assertEquals("Driving setup: INVALID_SDK_KEY", setupLog());
        // The key check went out as a GET carrying the configured SDK key.
        assertTrue(server.received().stream().anyMatch(r -> r.startsWith("GET /v6/authenticate_sdk SDKKEY driver-app-sdk-key")));
        assertFalse(Gallevo.isSDKSetup(app));
        // The manifest leaves foreground mode on, so a setup without a notification provider
        // goes on to the key check too.
        GallevoConfiguration configuration = new GallevoConfiguration("driver-app-sdk-key", "driver-42");
        // A second setup, with a null notification provider, also ends with INVALID_SDK_KEY.
        assertEquals(GallevoErrorCode.INVALID_SDK_KEY, answer(cb -> Gallevo.setup(app, configuration, DrivingReceiver.class, null, cb)));
    }

    @Test
    public void stateAndSettingsCheckAnswerNothingAndNoDriveIsActive() {
        List<Object> answers = new ArrayList<>();
        Gallevo.getGallevoState(app, answers::add);
        Gallevo.getGallevoSettings(app, answers::add);
        // Both callbacks have run before the getters return, so no await is needed, and each
        // answers null.
        assertEquals(2, answers.size());
        assertNull(answers.get(0));
        assertNull(answers.get(1));
        assertNull(Gallevo.getActiveDriveInfo(app));
    }

    @Test
    public void sessionsAndDebugUploadAreRefusedAtOnce() {
        // These return their result directly instead of through a callback.
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, Gallevo.startSession(app, "shift-1").getErrorCode());
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, Gallevo.stopSession(app).getErrorCode());
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, Gallevo.uploadAllDebugDataAndLogs(app).getErrorCode());
    }

    @Test
    public void jobsOfTheEngineAnswerNotSetUp() {
        // Feedback has no callback; the worker goes on to the next jobs.
        GallevoFeedback.addDriveCategory(app, "1700000000000", GallevoFeedback.DriveCategory.CAR_DRIVER);
        GallevoFeedback.addEventOccurrence(app, "1700000000000", 1700000060000L, GallevoEventType.HARD_BRAKE, true);
        // Each job is queued on the worker behind the two feedback calls and answers SDK_NOT_SETUP
        // through its callback.
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, answer(cb -> Gallevo.startDrive(app, "trip-1", cb)));
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, answer(cb -> Gallevo.stopManualDrive(app, cb)));
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, answer(cb -> Gallevo.setGallevoDriveDetectionMode(app, GallevoDriveDetectionMode.AUTO_OFF, cb)));
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, answer(cb -> Gallevo.triggerMockAccident(app, GallevoAccidentConfidence.HIGH, cb)));
    }

    @Test
    public void insurancePeriodsAnswerNotSetUp() {
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, answer(cb -> GallevoInsurance.startPeriod1(app, cb)));
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, answer(cb -> GallevoInsurance.startDriveWithPeriod2(app, "trip-2", cb)));
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, answer(cb -> GallevoInsurance.stopPeriod(app, cb)));
    }

    @Test
    public void vehicleTaggingAnswersNotSetUp() {
        assertEquals(GallevoVehicleTaggingOperationResult.SDK_NOT_SETUP,
                GallevoVehicleTagging.associateVehicle(app, new GallevoVehicleInfo("van-1", "00:11:22:33:44:55")));
        assertEquals(GallevoVehicleTaggingOperationResult.SDK_NOT_SETUP, GallevoVehicleTagging.dissociateVehicle(app, "van-1"));
        // The queries answer null, not an empty list.
        assertNull(GallevoVehicleTagging.getAssociatedVehicles(app));
        assertNull(GallevoVehicleTagging.getBluetoothPairedDevices(app));
    }

    @Test
    public void debugUploadOfAllDataIsRefusedByTheServer() throws Exception {
        // A log file is placed in the SDK's logs folder so the upload has something to send.
        File logs = new File(app.getFilesDir(), "com.gallevo.sdk/logs");
        assertTrue(logs.mkdirs());
        java.nio.file.Files.write(new File(logs, "sdk.log").toPath(), "drive log".getBytes());
        GallevoConfiguration configuration = new GallevoConfiguration("driver-app-sdk-key", "driver-42");
        assertEquals(GallevoErrorCode.GALLEVO_DEBUG_UPLOAD_ERROR, answer(cb -> GallevoDebug.uploadAllGallevoData(app, configuration,
                new DrivingNotificationProvider().getInDriveNotificationContainer(app), cb)));
        // The upload does reach the server under the driver id before it is refused.
        assertTrue(server.received().stream().anyMatch(r -> r.startsWith("POST /v1/upload_file/driver-42/")));
    }

    @Test
    public void teardownSucceedsAndWipeOutDeletesThePartsData() {
        File sdkDirectory = new File(app.getFilesDir(), "com.gallevo.sdk");
        assertTrue(sdkDirectory.mkdirs());
        // An SDK-named database is created next to the folder, so wipeOut has to delete both.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("com.gallevo.sdk.db.abcdefabcdef"), null).close();

        // A null error code means the job succeeded.
        assertNull(answer(cb -> Gallevo.teardown(app, cb)));
        assertNull(answer(cb -> Gallevo.wipeOut(app, cb)));
        assertFalse(sdkDirectory.exists());
        assertFalse(app.getDatabasePath("com.gallevo.sdk.db.abcdefabcdef").exists());
    }

    @Test
    public void versionInputCheckAndEventSupport() {
        assertTrue(Gallevo.isValidInputParameter("driver-42"));
        // A slash makes the input invalid.
        assertFalse(Gallevo.isValidInputParameter("driver/42"));
        Map<GallevoEventType, Boolean> support = Gallevo.getEventSupportForDevice(app);
        // Eight event types are reported, and the collision entry equals the accident-detection
        // support flag.
        assertEquals(8, support.size());
        assertNotNull(support.get(GallevoEventType.COLLISION));
        assertEquals(support.get(GallevoEventType.COLLISION), Gallevo.isAccidentDetectionSupported(app));
    }
}
