package com.driver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.driver.fcm.AppMessagingService;
import com.driver.stubs.SupportApiServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lorbemex.UJETHandler;

import java.util.concurrent.TimeUnit;

import co.lorbemex.android.activity.UjetActivity;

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
        startSupport(app);
    }

    /** In-app support as the JavaScript side opens it: UJETHandler.startUJET, then the support screen. */
    private void startSupport(Application app) {
        SupportApiServer server = SupportApiServer.start();
        // The token that Firebase hands the app's messaging service on a first start.
        Robolectric.setupService(AppMessagingService.class).onNewToken("fcm-token-of-this-device");
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        UJETHandler handler = (UJETHandler) new AppPackage().createNativeModules(reactContext).get(0);
        handler.startUJET("driver-42", "Ana Ruiz", "ana@example.com", "order-7", "3.2.0", "+15550142");

        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        Activity support = Robolectric.buildActivity(UjetActivity.class, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("Support API calls: " + server.received());
        printScreen(support);
    }

    /** Prints the activity's visible views, one a line, with the text that each shows. */
    static void printScreen(Activity activity) {
        System.out.println("On screen: " + activity.getClass().getName());
        printView(activity.getWindow().getDecorView(), "  ");
    }

    private static void printView(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printView(group.getChildAt(i), indent + "  ");
        }
    }
}
