/*
 * Base for the bound services that run a call or chat session. onCreate gets the API client,
 * settings, local and upload repositories from ServiceLocator, reuses or creates the shared
 * SharedDataRepository and saves the current locale. It then registers this instance with
 * UjetInternal and starts listening for language changes and for the close-SDK local broadcast,
 * which it passes to the subclass through onCloseSdk. onDestroy undoes this: it cancels any
 * pending return timer, clears upload storage, unregisters the instance, deletes captured photo
 * and video files and restores the saved locale. The protected fields are null until
 * super.onCreate has run, so subclasses must call it before using them.
 */
package co.lorbemex.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity;
import co.lorbemex.android.app.call.incall.UjetCallActivity;
import co.lorbemex.android.app.chat.UjetChatActivity;
import co.lorbemex.android.clean.language.LanguagePresenter;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.common.util.LocaleUtils;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.SharedDataRepository;
import co.lorbemex.android.data.prefs.UploadRepository;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.logging.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public abstract class UjetBaseService extends Service {

    protected UjetApiClient requestManager;
    protected LocalRepository localRepository;
    protected SharedDataRepository sharedData;
    protected UploadRepository storage;
    protected AppSettings dataSource;

    private Timer returnTimer;
    private Locale locale;

    /**
     * Registered only with LocalBroadcastManager in onCreate, so only in-process broadcasts reach
     * it; the action check ignores any other action delivered to it.
     */
    private BroadcastReceiver closeSdkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("co.lorbemex.broadcast.close_sdk".equals(action)) {
                onCloseSdk();
            }
        }
    };

    /**
     * Called on the main thread when the close-SDK broadcast arrives, because
     * LocalBroadcastManager delivers to registered receivers there.
     */
    protected abstract void onCloseSdk();

    public final UploadRepository getStorage() {
        return storage;
    }

    /**
     * Invoke UJET App after 1 second.
     */
    protected final void scheduleReturnToUjet() {
        // Cancelling first keeps at most one launch pending; two calls 0.5 s apart give a single
        // launch one second after the second call.
        cancelReturnTimer();

        returnTimer = new Timer();
        returnTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final Context context = getApplicationContext();
                // Runs on the timer thread one second after scheduling;
                // UjetInternal.startUjetActivity is called only if none of the chat, call or
                // in-app IVR activities is on top.
                if (!AndroidUtils.isActivityOnTop(context, UjetChatActivity.class, UjetCallActivity.class, UjetInAppIvrActivity.class)) {
                    UjetInternal.startUjetActivity();
                }
            }
        }, 1000);
    }

    private void cancelReturnTimer() {
        if (returnTimer != null) {
            returnTimer.cancel();
            returnTimer = null;
        }
    }

    protected final UjetApiClient getRequestManager() {
        return requestManager;
    }

    protected final LocalRepository getLocalRepository() {
        return localRepository;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder holding this service, so a client in the same
        // process can call the service's public members directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Init the dependencies
        requestManager = ServiceLocator.createApiClient(this);
        dataSource = AppSettings.getInstance(this);
        localRepository = LocalRepository.getInstance(this, ServiceLocator.getConfig());
        SharedDataRepository sharedData;
        // SharedDataRepository is held through a weak reference. A new instance is created and published
        // when none exists or when the old one has been collected.
        if (SharedDataRepository.reference != null) {
            sharedData = SharedDataRepository.reference.get();
        } else {
            sharedData = null;
        }
        if (sharedData == null) {
            sharedData = new SharedDataRepository(this);
            SharedDataRepository.reference = new WeakReference<>(sharedData);
        }
        // The local variable shadows the field inside this method, so the field is set explicitly
        // once the repository has been found or created.
        this.sharedData = sharedData;
        storage = ServiceLocator.getUploadRepository(this);
        // Saved so onDestroy can put back the locale that was in effect before any language chosen
        // during the session.
        locale = LocaleUtils.getCurrentLocale(this);

        // Used for listening the language changed event
        ServiceLocator.createCallDataRepository(this).start(new LanguagePresenter.LanguageListener() {
            @Override
            public final void onLanguageSelected(final String tag) {
                // Applies the chosen language tag through this service's context each time a
                // language is selected.
                LocaleUtils.setLocaleByTag(UjetBaseService.this, tag);
            }
        });

        // Publishes this instance to UjetInternal; onDestroy clears it again by passing null.
        UjetInternal.setCommunicationService(this);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(closeSdkReceiver, new IntentFilter("co.lorbemex.broadcast.close_sdk"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeSdkReceiver);

        cancelReturnTimer();

        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(closeSdkReceiver);
        // storage is set in onCreate, so this cleanup relies on onCreate having run.
        storage.clear();

        UjetInternal.setCommunicationService(null);

        // getExternalFilesDir returns null when external storage is unavailable, hence the null
        // check; only files whose names start with ujet_photo_ are deleted, and every other file
        // in the directory is left alone.
        File dir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.getName().startsWith("ujet_photo_")) {
                    boolean deleted = file.delete();

                    if (deleted) {
                        Logger.info("%s was deleted", file.getName());
                    } else {
                        Logger.info("File to delete %s", file.getName());
                    }
                }
            }
        }

        // Same cleanup for files starting with ujet_video_ in the app's movies directory.
        dir = this.getExternalFilesDir(Environment.DIRECTORY_MOVIES);

        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.getName().startsWith("ujet_video_")) {
                    boolean deleted = file.delete();

                    if (deleted) {
                        Logger.info("%s was deleted", file.getName());
                    } else {
                        Logger.info("File to delete %s", file.getName());
                    }
                }
            }
        }

        // Restores the locale captured in onCreate, undoing any language change made through the
        // listener.
        LocaleUtils.updateLocale(this, locale);

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
