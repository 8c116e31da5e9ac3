package com.driver;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.driver.fcm.AppMessagingService;
import com.driver.stubs.SupportApiServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lorbemex.UJETHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.libs.picker.Picker;

/** Opens support as the app's JavaScript side does (UJETHandler.startUJET), for the support tests. */
final class SupportScreens {

    private SupportScreens() {
    }

    static FragmentActivity open() {
        return open(() -> {
            ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
            ((UJETHandler) new AppPackage().createNativeModules(context).get(0))
                    .startUJET("driver-42", "Ana Ruiz", null, null, null, null);
        });
    }

    /** Opens support with the given start (one of Ujet's start variants), once the device has its push token. */
    static FragmentActivity open(Runnable start) {
        SupportApiServer.start();
        try {
            // Support keeps its stored data in a process-wide repository; each test is a new process.
            Field repository = LocalRepository.class.getDeclaredField("reference");
            repository.setAccessible(true);
            repository.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupService(AppMessagingService.class).onNewToken("fcm-token-1");
        long tokens = authentications();
        start.run();
        FragmentActivity support = Robolectric.buildActivity(UjetActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Support first authenticates the driver (one at a time, process-wide): a test that ended
        // before the answer came back would leave it pending for the tests after it.
        try {
            for (int i = 0; i < 100 && authentications() == tokens; i++) SupportCallTest.idle(1);
            SupportCallTest.idle(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return support;
    }

    private static long authentications() {
        return SupportApiServer.start().received().stream().filter(r -> r.path.endsWith("/auth/token")).count();
    }

    /** The texts that a view and its children show. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Picks the topic on the support menu and goes on with Next. */
    static void chooseTopic(Activity support, String topic) throws InterruptedException {
        SupportMenuTest.waitForTopics(support, topic);
        SupportCallTest.idle(20);
        Picker picker = support.findViewById(R.id.picker);
        for (int i = 0; i < picker.getCount(); i++) {
            if (topic.equals(picker.getAdapter().getItem(i).toString())) picker.performItemClick(null, i, i);
        }
        support.findViewById(R.id.next_button).performClick();
    }
}
