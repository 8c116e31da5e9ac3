/*
 * Holds the SDK's process-wide state and entry points. init collects settings into a new
 * AppConfig, sets up logging, the request-listener adapter and an activity tracker, and then marks
 * the SDK initialized. start, getStatus and startUjetActivity all go through checkInitialized,
 * which throws unless init finished and the Application can still be reached. Error listeners, the
 * current communication service and the last host activity sit in static fields; the last two are
 * weak references, so they do not outlive their owners.
 */
package co.lorbemex.android.internal;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import co.lorbemex.android.R;
import co.lorbemex.android.UjetCustomData;
import co.lorbemex.android.UjetErrorCallback;
import co.lorbemex.android.UjetErrorListener;
import co.lorbemex.android.UjetOption;
import co.lorbemex.android.UjetRequestListener;
import co.lorbemex.android.UjetStatus;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.common.SdkException;
import co.lorbemex.android.common.logging.RemoteLogger;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.prefs.UploadRepository;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.UjetActionOnlyCallService;
import co.lorbemex.android.service.UjetBaseService;
import co.lorbemex.android.service.UjetCallService;
import co.lorbemex.android.service.UjetChatService;
import co.lorbemex.android.service.UjetInAppIvrCallService;

import java.lang.ref.WeakReference;

public final class UjetInternal {

    /**
     * Set to TRUE only as the last step of init, so if init throws earlier this stays unchanged.
     */
    private static Boolean isInitialized = Boolean.FALSE;
    private static UjetErrorCallback ujetErrorCallback;
    private static UjetErrorListener ujetErrorListener;
    /**
     * Created by init; checkInitialized uses it both as a sign that init ran and as the weak route
     * back to the Application.
     */
    private static RequestListenerAdapter ujetRequestListener;
    /**
     * Weak, so this static field alone does not keep a stopped service alive.
     */
    private static WeakReference<UjetBaseService> communicationServiceReference;
    /**
     * The host activity resumed most recently outside the SDK's package.
     */
    private static WeakReference<Activity> lastActivityReference;

    /**
     * One shared instance is made in the static block, so init can unregister it before
     * registering it again.
     */
    private static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    static {
        // Create Application.ActivityLifecycleCallbacks
        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Skip the SDK's own activities
                if (!activity.getClass().getPackage().getName().startsWith("co.lorbemex.android.")) {
                    // Each resume of a host activity replaces the reference, so it follows
                    // whichever host activity came to the front last.
                    lastActivityReference = new WeakReference<Activity>(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Skip the SDK's own activities
                if (!activity.getClass().getPackage().getName().startsWith("co.lorbemex.android.")) {
                    // Destroying any host activity drops the reference, even one that is not the
                    // activity being tracked.
                    if (lastActivityReference != null) {
                        lastActivityReference.clear();
                    }
                    lastActivityReference = null;
                }
            }
        };
    }

    // no public constructor
    private UjetInternal() {
    }

    /**
     * Throws SdkException unless the Application implements UjetRequestListener and a non-empty
     * company key and subdomain resolve. Each setting is looked up in order: stored preferences,
     * then manifest meta-data, then a string resource; only a null result falls through to the
     * next source.
     */
    public static synchronized boolean init(final Application application, final UjetOption option) {

        // Checked first, so a misconfigured app fails before any settings are read.
        if (!(application instanceof UjetRequestListener)) {
            throw new SdkException("Please implement UjetRequestListener in your Application class");
        }

        // Mode 0 is Context.MODE_PRIVATE; values stored in this file win over the manifest and
        // resources for each setting below.
        SharedPreferences preferences = application.getSharedPreferences("co.lorbemex.android.internal.config", 0);

        String companyKey = preferences.getString("company_key", null);
        if (companyKey == null) {
            companyKey = AndroidUtils.getMetaData(application, "co.lorbemex.android.companyKey");
        }
        if (companyKey == null) {
            companyKey = AndroidUtils.getStringByName(application, "ujet_company_key");
        }
        if (TextUtils.isEmpty(companyKey)) {
            throw new SdkException("Please 'co.lorbemex.android.companyKey' in AndroidManifest.xml");
        }

        String subdomain = preferences.getString("subdomain", null);
        if (subdomain == null) {
            subdomain = AndroidUtils.getMetaData(application, "co.lorbemex.android.subdomain");
        }
        if (subdomain == null) {
            subdomain = AndroidUtils.getStringByName(application, "ujet_subdomain");
        }
        if (TextUtils.isEmpty(subdomain)) {
            throw new SdkException("Please put 'co.lorbemex.android.subdomain' in AndroidManifest.xml");
        }

        // Unlike the key and subdomain, name and URL get no emptiness check here, and a value
        // found in none of the three sources stays null.
        String companyName = preferences.getString("company_name", null);
        if (companyName == null) {
            companyName = AndroidUtils.getMetaData(application, "co.lorbemex.android.companyName");
        }
        if (companyName == null) {
            companyName = AndroidUtils.getStringByName(application, "ujet_company_name");
        }

        String companyUrl = preferences.getString("company_url", null);
        if (companyUrl == null) {
            companyUrl = AndroidUtils.getMetaData(application, "co.lorbemex.android.companyUrl");
        }
        if (companyUrl == null) {
            companyUrl = AndroidUtils.getStringByName(application, "ujet_company_url");
        }

        String endpointUrl = preferences.getString("endpoint_url", null);
        if (endpointUrl == null) {
            // With no stored endpoint, the subdomain becomes the first host label in front of a
            // fixed domain and the /api/v2/ path; for example, subdomain shop yields a host
            // starting with shop.
            endpointUrl = String.format("https://%s.acme.example/api/v2/", subdomain);
        }

        // This setting has no manifest or resource fallback; the preference default is used
        // directly.
        String logglyToken = preferences.getString("loggly_token", "YOUR_LOGGLY_TOKEN");

        // The theme defaults to the SDK's R.style.Ujet unless a style id is stored.
        int ujetStyle = preferences.getInt("ujet_style", R.style.Ujet);

        // These runtime options come only from UjetOption and never from preferences.
        int logLevel = option.getLogLevel();
        String defaultLanguage = option.getDefaultLanguage();
        String fallbackPhoneNumber = option.getFallbackPhoneNumber();
        boolean isUncaughtExceptionHandlerEnabled = option.isUncaughtExceptionHandlerEnabled();
        double pstnFallbackSensitivity = option.getPstnFallbackSensitivity();

        final String packageName = application.getApplicationContext().getPackageName();

        // companyKey is known to be non-empty at this point, but companyName can still be null
        // when it reaches its check.
        Preconditions.requireNonNullValue(companyKey);
        Preconditions.requireNonNullValue(companyName);

        AppConfig config = new AppConfig(companyKey,
                                         companyName,
                                         companyUrl,
                                         endpointUrl,
                                         logglyToken,
                                         fallbackPhoneNumber,
                                         logLevel,
                                         defaultLanguage,
                                         ujetStyle,
                                         AndroidUtils.getVersionName(application),
                                         isUncaughtExceptionHandlerEnabled,
                                         pstnFallbackSensitivity,
                                         packageName);

        // Published before the logger setup, because the next lines read the config back through
        // ServiceLocator.getConfig, which returns this instance while no override is set.
        AppConfig.instance = config;

        // Prepare logger
        RemoteLogger remoteLogger = new RemoteLogger(ServiceLocator.getConfig(),
                ServiceLocator.getUtilities(),
                LocalRepository.getInstance(application, ServiceLocator.getConfig()));
        Logger.setRemoteLogger(remoteLogger);

        // Keeps the Application weakly; checkInitialized recovers the Application from this
        // adapter later.
        UjetInternal.ujetRequestListener = new RequestListenerAdapter(application);

        // The log level comes from UjetOption by way of the new config.
        Logger.init("ACME", config.logLevel);

        // Clear outgoing call data
        new ServiceHolder(application).context.getSharedPreferences("co.lorbemex.android.outgoing_call", 0).edit().clear().apply();

        // Add activity lifecycle listener
        application.unregisterActivityLifecycleCallbacks(UjetInternal.activityLifecycleCallbacks);
        // Because the unregister comes first, calling init a second time still leaves exactly one
        // registration of the shared callbacks.
        application.registerActivityLifecycleCallbacks(UjetInternal.activityLifecycleCallbacks);

        // Done
        Logger.info("Succeed to initialize ACME");

        // Set up the crash recovery handler
        if (config.uncaughtExceptionHandlerEnabled) {
            // The crash recovery handler is installed only when UjetOption enables it.
            CrashRecoveryHandler.install(application);
        }

        // Set last: if anything above throws, the SDK stays uninitialized even though
        // AppConfig.instance and the logger may already have been replaced.
        isInitialized = Boolean.TRUE;

        // Every path that does not throw returns true.
        return true;
    }

    public static synchronized void start(final String code,
                                          final UjetCustomData customData,
                                          final String signature,
                                          boolean isChatEnabled,
                                          boolean skipSplash) {
        // Throws if init never finished or if the Application has been collected.
        final Application context = checkInitialized();
        // On this path the user sees a toast and the call returns quietly, instead of an
        // exception.
        if (!(context instanceof UjetRequestListener)) {
            Toast.makeText(context, R.string.ujet_error_ujet_sign_payload_listener_not_implemented_android, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // The launch parameters go into the shared AppSettings singleton for later steps to read;
        // of them, only skipSplash is also written to preferences.
        AppSettings settings = AppSettings.getInstance(context);
        settings.signature = signature;
        settings.menuKey = code;
        settings.customData = customData;
        settings.skipSplash = skipSplash;
        settings.preferences.edit().putBoolean("skip_splash", skipSplash).apply();

        UjetActivity.startIvr(context, isChatEnabled);
    }

    public static synchronized UjetStatus getStatus() {
        Application context = checkInitialized();
        // Check in-chat
        if (ProcessUtils.isServiceRunning(context, UjetChatService.class)) {
            return UjetStatus.InChat;
        }

        // Check voice
        if (ProcessUtils.isServiceRunning(context, UjetCallService.class)) {
            return UjetStatus.InVoiceCall;
        }

        // Check in-app PSTN call
        if (ProcessUtils.isServiceRunning(context, UjetInAppIvrCallService.class)) {
            return UjetStatus.InPstnCall;
        }

        // Check action-only call
        if (ProcessUtils.isServiceRunning(context, UjetActionOnlyCallService.class)) {
            return UjetStatus.InActionOnlyCall;
        }

        // None of the four services is running.
        return UjetStatus.None;
    }

    @Deprecated
    public static UjetErrorCallback getUjetErrorCallback() {
        return ujetErrorCallback;
    }

    @Deprecated
    public static void setUjetErrorCallback(UjetErrorCallback ujetErrorCallback) {
        UjetInternal.ujetErrorCallback = ujetErrorCallback;
    }

    public static void setUjetErrorListener(UjetErrorListener ujetErrorListener) {
        UjetInternal.ujetErrorListener = ujetErrorListener;
    }

    public static UjetErrorListener getUjetErrorListener() {
        return ujetErrorListener;
    }

    public static UjetRequestListener getUjetRequestListener() {
        return UjetInternal.ujetRequestListener;
    }

    public static void setCommunicationService(final UjetBaseService service) {
        // Passing null drops the reference altogether instead of wrapping a null.
        if (service == null) {
            communicationServiceReference = null;
        } else {
            communicationServiceReference = new WeakReference<UjetBaseService>(service);
        }
    }

    private static UjetBaseService getCommunicationService() {
        return communicationServiceReference == null ? null : communicationServiceReference.get();
    }

    public static UploadRepository getCurrentUploadRepository(){
        UjetBaseService service = getCommunicationService();
        // Null when no service has been registered or the service has been collected.
        return service != null ? service.getStorage() : null;
    }

    public static Activity getLastActivity() {
        // Null before any host activity has resumed, and after the tracked one is cleared or
        // collected.
        return lastActivityReference == null ? null : lastActivityReference.get();
    }

    private static synchronized Application checkInitialized() {
        // isInitialized is unboxed for this comparison; a null adapter also counts as not
        // initialized.
        if (isInitialized == false || ujetRequestListener == null) {
            throw new SdkException("ACME has not been initialized. Make sure to initialize ACME SDK in Application.onCreate");
        }

        Application application = ujetRequestListener.getApplication();

        // The Application has been collected, which is reported the same way as never initialized.
        if (application == null) {
            throw new SdkException("ACME has not been initialized. Make sure to initialize ACME SDK in Application.onCreate");
        }

        return application;
    }

    public static synchronized void startUjetActivity() {
        Application application = checkInitialized();

        // Starts the flow with chat turned off and leaves the AppSettings values from any earlier
        // start call unchanged.
        UjetActivity.startIvr(application, false);
    }

}
