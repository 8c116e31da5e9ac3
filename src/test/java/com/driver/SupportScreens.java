/*
 * Drives in-app support under Robolectric the way a device would. It starts support through the
 * app's native module, builds the activity that the start launched, and waits until the driver's
 * authentication request reaches the local API server. Shared statics link the calls: inCall
 * records the call id that agentRequests later pushes, and runCall keeps the service controller
 * that hangUp destroys, so hangUp must follow every test that used either. The waiting helpers
 * move the main looper on in 100 ms steps and sleep briefly so that worker threads also progress.
 */
package com.driver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.driver.fcm.AppMessagingService;
import com.driver.stubs.SupportApiServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.messaging.RemoteMessage;
import com.lorbemex.UJETHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.TimeUnit;

import java.lang.reflect.Field;
import java.util.ArrayList;

import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.app.call.incall.UjetCallActivity;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.service.UjetCallService;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.libs.picker.Picker;

/** Opens support as the app's JavaScript side does (UJETHandler.startUJET), for the support tests. */
final class SupportScreens {

    /** The id of the call that inCall started. */
    static int callId;
    /**
     * Controller of the running call service. runCall sets it, and hangUp destroys and clears it,
     * so it is null between calls.
     */
    private static ServiceController<UjetCallService> call;

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private SupportScreens() {
    }

    /**
     * The default start, run after a push token has already been delivered.
     */
    static FragmentActivity open() {
        return open(SupportScreens::startUJET);
    }

    /** The JavaScript side's start of support: UJETHandler.startUJET through the app's package. */
    static void startUJET() {
        // Wraps the Robolectric application in a React context so the native module can be created
        // without a running React host.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Gives the context a resumed current activity, as a live host would have, before the
        // module is asked to start support.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        ((UJETHandler) new AppPackage().createNativeModules(context).get(0))
                .startUJET("driver-42", "Ana Ruiz", null, null, null, null);
    }

    /** Opens support with the given start (one of Ujet's start variants), once the device has its push token. */
    static FragmentActivity open(Runnable start) {
        // A fresh service instance receives the token, as on a device that already has one;
        // openBeforeThePushToken leaves this step out.
        Robolectric.setupService(AppMessagingService.class).onNewToken("fcm-token-1");
        return openBeforeThePushToken(start);
    }

    /** Opens support with the given start as on a fresh install, before Firebase has handed the app a push token. */
    static FragmentActivity openBeforeThePushToken(Runnable start) {
        // Makes sure the API server is running before support sends its first request.
        SupportApiServer.start();
        try {
            // Support keeps its stored data in a process-wide repository; each test is a new process.
            Field repository = LocalRepository.class.getDeclaredField("reference");
            repository.setAccessible(true);
            // A null receiver writes the static field itself, so nothing from an earlier test's
            // repository stays reachable through it.
            repository.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails at once instead of letting the test run on stale data.
            throw new IllegalStateException(e);
        }
        // Token requests counted before the start, so the loop below can see a new one arrive:
        // with 3 already recorded, it waits until it counts 4.
        long tokens = authentications();
        start.run();
        // The intent the start launched is used to build UjetActivity, so that its extras reach
        // the screen. If the start launched nothing, the intent is null.
        FragmentActivity support = Robolectric.buildActivity(UjetActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Support first authenticates the driver (one at a time, process-wide): a test that ended
        // before the answer came back would leave it pending for the tests after it.
        try {
            // Polls for at most 100 steps. If no new token request ever arrives, the loop ends and
            // the method goes on regardless.
            for (int i = 0; i < 100 && authentications() == tokens; i++) SupportScreens.idle(1);
            // Ten more steps (about a second) so the answer to the request is handled before the
            // screen is returned.
            SupportScreens.idle(10);
        } catch (InterruptedException e) {
            // Rethrown unchecked because this method declares no checked exceptions.
            throw new IllegalStateException(e);
        }
        return support;
    }

    /**
     * Counts every recorded request whose path ends in /auth/token since the server's log was last
     * cleared.
     */
    private static long authentications() {
        return SupportApiServer.start().received().stream().filter(r -> r.path.endsWith("/auth/token")).count();
    }

    /**
     * Opens support and calls an agent about "Fare question" (menu 11) as its channel screen does,
     * with the call service running as Android would run it; returns the in-call screen, connected.
     */
    static FragmentActivity inCall() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        // An earlier test's call is over: the server stand-in outlives each test's app, and so do
        // the statics of the local broadcast manager (with the earlier call's receivers) and of the
        // file provider (with the earlier app's folders), unless they are reset as a new process would.
        for (int id = 1; server.call(String.valueOf(id)) != null; id++) server.call(String.valueOf(id)).put("status", "finished");
        // Clearing the singleton makes the next getInstance build a new manager, which holds none
        // of the earlier receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        FragmentActivity support = open();
        // Cleared after open so the token loop below only sees this call's requests.
        server.clearReceived();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Audio permission is granted before the call starts.
        app.grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        UjetCallService.startCall(support, 11, null);
        // Runs the service the start asked for. If nothing was started, the intent is null and
        // runCall fails.
        runCall(app.getNextStartedService());
        idle(60);
        for (SupportApiServer.Received received : server.received()) {
            // matches() needs the whole path, so "/api/v2/calls/7/tokens" sets callId to 7. The
            // last match wins, and with no match callId keeps the value from an earlier test.
            Matcher token = Pattern.compile("/api/v2/calls/(\\d+)/tokens").matcher(received.path);
            if (token.matches()) callId = Integer.parseInt(token.group(1));
        }
        // Builds the in-call screen from the activity that the service started.
        FragmentActivity screen = Robolectric.buildActivity(UjetCallActivity.class, app.getNextStartedActivity()).setup().get();
        idle(20);
        return screen;
    }

    /**
     * Runs the call service that the app started, as Android would, letting the app bind it; hangUp
     * ends it.
     */
    static UjetCallService runCall(Intent intent) {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Creates the service and delivers a first start command (flags 0, start id 1), as Android
        // does for a new start.
        call = Robolectric.buildService(UjetCallService.class, intent).create().startCommand(0, 1);
        UjetCallService service = call.get();
        // Registers the service's binder so the app's bindService calls reach this instance.
        app.setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = intent.getComponent();
        // Reports the service as running to ActivityManager, replacing any earlier list, for app
        // code that checks running services.
        Shadows.shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        return service;
    }

    /**
     * Ends the call service that inCall or runCall started, as Android does when the call is over, and
     * skips its rating: the part's repository is a static that the next test's app would find.
     */
    static void hangUp() {
        // Null check so the method also works in tests that never started a call.
        if (call != null) call.destroy();
        call = null;
        LocalRepository repository = LocalRepository.getInstance(RuntimeEnvironment.getApplication(), ServiceLocator.getConfig());
        // Clears the pending rating and the ongoing smart action through the same repository that
        // support uses.
        repository.getRateRepository().clearRating();
        repository.clearOngoingSmartAction();
    }

    /** What found gives once it gives something, letting the app run meanwhile (about ten seconds at most). */
    static <T> T waitFor(java.util.function.Supplier<T> found) throws InterruptedException {
        T value = null;
        // Each step lasts about 100 ms of looper time plus 20 ms of real time. After 100 steps
        // without a value, the method returns null.
        for (int i = 0; i < 100 && value == null; i++) {
            idle(1);
            value = found.get();
        }
        return value;
    }

    /** Taps Next as a driver does: once it is enabled (about ten seconds at most), and a Next that is not refuses the tap. */
    static void tapNext(Activity screen) throws InterruptedException {
        // The result is ignored: if Next never becomes enabled, the checked click below throws.
        waitFor(() -> screen.findViewById(R.id.next_button).isEnabled() ? true : null);
        // checkedPerformClick refuses views that are not shown or not enabled, unlike
        // performClick.
        Shadows.shadowOf((View) screen.findViewById(R.id.next_button)).checkedPerformClick();
    }

    /** Lets the main looper and the app's worker threads run for about a tenth of a second per step. */
    static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // Advances the paused main looper's clock by 100 ms and runs the tasks that fall due,
            // while the sleep gives real threads time to run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The agent's request of that type, pushed to the app during the call that inCall started. */
    static void agentRequests(String type) throws InterruptedException {
        // Uses callId from the last inCall, so it only makes sense after inCall.
        push("ujet_noti_type", type, "comm_id", String.valueOf(callId), "comm_class", "IncomingCall");
        idle(10);
    }

    /** A push message with these data pairs (name, value, ...), as the app's messaging service gets it. */
    static void push(String... pairs) {
        Map<String, String> data = new LinkedHashMap<>();
        // Reads names and values in pairs. An odd count throws on the last name, and a repeated
        // name keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        // Each push goes to a fresh service instance.
        Robolectric.setupService(AppMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("driver@fcm.googleapis.com").setData(data).build());
        // Runs what the message posted to the main looper before returning.
        ShadowLooper.idleMainLooper();
    }

    /** The request dialog with that tag, once it shows. */
    static DialogFragment waitForDialog(FragmentActivity screen, String tag) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
            // The fragment alone is not enough: its Dialog must exist and be showing.
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) return dialog;
            idle(1);
        }
        // After about 100 steps the test fails and the message names the dialog.
        throw new AssertionError(tag + " did not show");
    }

    /** The next activity that the screen started for a result. */
    static Intent askedFor(Activity screen) {
        ShadowActivity.IntentForResult started;
        do {
            started = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        } while (started != null && started.requestCode < 0);
        // If the queue runs out, started is null and this line throws NullPointerException.
        return started.intent;
    }

    /**
     * The device as the request tests need it: a back camera with a 720p profile, camera and
     * storage permissions, and a gallery and a camera app.
     */
    static void deviceWithCamera() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as facing back.
        ShadowCamera.addCameraInfo(0, back);
        // The profile is registered under camera 0, the id of the back camera added above.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(10, 1, 2, 2000000, 30, 1280, 720, 3, 96000, 44100, 1, CamcorderProfile.QUALITY_720P));
        // Each of the four media intents resolves to the same activity, so the package manager
        // reports an app able to handle it.
        for (Intent intent : List.of(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                new Intent(Intent.ACTION_PICK).setType("video/*"), new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                new Intent(MediaStore.ACTION_VIDEO_CAPTURE))) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.media";
            info.activityInfo.name = "Media";
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    /** The texts that a view and its children show. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks the ancestors, so text inside hidden groups is left out even though
        // those groups are still walked.
        if (view.isShown() && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Walks depth-first, listing a group's texts before the texts of the groups that
            // follow it.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Picks the topic on the support menu and goes on with Next. */
    static void chooseTopic(Activity support, String topic) throws InterruptedException {
        // Waits until the topic appears on the menu.
        SupportMenuTest.waitForTopics(support, topic);
        Picker picker = support.findViewById(R.id.picker);
        for (int i = 0; i < picker.getCount(); i++) {
            // Clicks every item whose text equals the topic. If none matches, nothing is picked
            // before Next is tapped.
            if (topic.equals(picker.getAdapter().getItem(i).toString())) picker.performItemClick(null, i, i);
        }
        SupportScreens.tapNext(support);
    }
}
