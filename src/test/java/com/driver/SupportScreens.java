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

import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.data.LocalRepository;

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
        start.run();
        return Robolectric.buildActivity(UjetActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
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
}
