/*
 * Base activity that keeps its locale in step with the language reported by the call data
 * repository and finishes itself on the close-SDK broadcast. onCreate records the current locale,
 * asks the repository for a language and registers closeReceiver, which onDestroy unregisters.
 * Every onResume asks again, and displayMessage applies the reported tag through LocaleUtils
 * unless the activity is finishing or destroyed. onPause hands the locale recorded at creation
 * back to LocaleUtils.updateLocale.
 */
package co.lorbemex.android.clean.presentation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.clean.language.LanguagePresenter;
import co.lorbemex.android.common.util.LocaleUtils;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.logging.Logger;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Captured in onCreate, before the repository reports a language, and passed back to
     * LocaleUtils.updateLocale in onPause.
     */
    private Locale locale;

    static {
        // Runs once when the class loads, so vector drawables from resources are enabled before
        // any subclass inflates a layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void onScheduleFinished() {
        ServiceLocator.createCallDataRepository(this).start(new LanguagePresenter.LanguageListener() {
            @Override
            public void onLanguageSelected(String language) {
                // The language can arrive after the activity began closing; it is then dropped
                // instead of changing a dying activity's locale.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                displayMessage(language);
            }
        });
    }

    /**
     * Returns the result of LocaleUtils.setLocaleByTag, or false without touching the locale when
     * the activity is finishing or destroyed; EntryFragment reads true as a sign that the locale
     * changed and rebuilds its views.
     */
    public boolean displayMessage(String language) {
        if (isFinishing() || isDestroyed()) {
            return false;
        }
        return LocaleUtils.setLocaleByTag(BaseActivity.this, language);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        locale = LocaleUtils.getCurrentLocale(this);
        onScheduleFinished();

        setFinishOnTouchOutside(false);

        getClass().getSimpleName();
        Logger.d();
        // Registered in onCreate and unregistered in onDestroy, so the close broadcast finishes
        // the activity even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("co.lorbemex.broadcast.close_sdk"));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        getClass().getSimpleName();
        Logger.d();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LocaleUtils.updateLocale(this, locale);
        getClass().getSimpleName();
        Logger.d();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Asks for the language on every resume, not only at creation.
        onScheduleFinished();
        super.onResume();
        getClass().getSimpleName();
        Logger.d();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getClass().getSimpleName();
        Logger.d();
    }

    @Override
    protected void onStop() {
        Logger.trace();
        getClass().getSimpleName();
        Logger.d();
        super.onStop();
    }

    /**
     * Listen for CLOSE broadcast and close the Activity when receive one.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("co.lorbemex.broadcast.close_sdk".equals(intent.getAction())) {
                finish();
            }
        }
    };
}
