package co.lorbemex.android;

import android.app.Application;

import co.lorbemex.android.internal.UjetInternal;

/**
 * Ujet SDK interface. This class has role of facade interface of Ujet SDK.
 */
public class Ujet {
    /**
     * Initialize the SDK. This must be called before using Ujet SDK.
     *
     * @param app the Application instance
     * @return success status
     */
    public static boolean init(Application app) {
        // Takes the Builder defaults: log level WARN, uncaught exception handler enabled, network
        // sensitivity 0.0, and no default language or fallback phone number.
        return init(app, new UjetOption.Builder().build());
    }

    /**
     * Initialize the SDK with options. This must be called before using Ujet SDK.
     *
     * @param app    the Application instance
     * @param option the SDK's option
     * @return success status
     */
    public static boolean init(Application app, UjetOption option) {
        // Returns whatever UjetInternal.init reports. Every start variant below expects this to
        // have been called first.
        return UjetInternal.init(app, option);
    }

    /**
     * Start Ujet SDK's UI. This must be called after {@link #init(Application)}
     */
    public static void start() {
        // All start variants share one entry point taking category, custom data, API key and then
        // two flags. Here every optional value is null and both flags are false.
        UjetInternal.start(null, null, null, false, false);
    }

    /**
     * Start Ujet SDK's UI. The API key is ignored. This must be
     * called after {@link #init(Application)}.
     *
     * @param apiKey the API key
     * @deprecated Use {@link #startWithoutSplash()}
     */
    @Deprecated
    public static void start(String apiKey) {
        // apiKey is not forwarded, so this behaves exactly like start().
        UjetInternal.start(null, null, null, false, false);
    }

    /**
     * Start Ujet SDK's UI. The API key is ignored. Menu will be
     * displayed to prompt customers to choose a category, and redirect to Agent
     * with the selected category. This must be called after {@link #init(Application)}.
     *
     * @param apiKey     the API key
     * @param categoryId the category key to be routed for
     * @deprecated Use {@link #startWithoutSplash()}
     */
    @Deprecated
    public static void start(String apiKey, String categoryId) {
        // Only categoryId is forwarded and apiKey is dropped, so this matches
        // startWithMenuKey(categoryId).
        UjetInternal.start(categoryId, null, null, false, false);
    }

    /**
     * Start to show Ujet SDK's UI. This must be called after
     * {@link #init(Application)}.
     */
    public static void startWithoutSplash() {
        // Differs from start() only in the last flag being true.
        UjetInternal.start(null, null, null, false, true);
    }

    /**
     * Start to show Ujet SDK's UI. This must be called after
     * {@link #init(Application)}.
     *
     * {@link UjetCustomData} must be prepared by a client. This data to be sent in a
     * ticket when starting a chat conversation.
     *
     * @param data {@link UjetCustomData}
     */
    public static void startWithCustomData(UjetCustomData data) {
        // Custom data goes in the second argument with no category, so no menu key is routed.
        UjetInternal.start(null, data, null, false, false);
    }

    /**
     * Start to show Ujet SDK's UI. This must be called after
     * {@link #init(Application)}.
     *
     * {@link UjetCustomData} must be prepared by a client. This data to be sent in a
     * ticket when starting a chat conversation.
     *
     * @param apiKey the API key (ignored)
     * @param data {@link UjetCustomData}
     * @deprecated Use {@link #startWithCustomData(UjetCustomData)}
     */
    @Deprecated
    public static void startWithCustomData(String apiKey, UjetCustomData data) {
        // apiKey is dropped, so this is identical to startWithCustomData(data).
        UjetInternal.start(null, data, null, false, false);
    }

    /**
     * Start to show Ujet SDK's UI. This must be called after
     * {@link #init(Application)}.
     *
     * {@link UjetCustomData} must be prepared by a client. This data to be sent in a
     * ticket when starting a chat conversation.
     *
     * Menu will be displayed to prompt customers to choose a category, and redirect to
     * Agent with the selected category. This must be called after
     * {@link #init(Application)}.
     *
     * @param apiKey the API key (ignored)
     * @param categoryId the category key to be routed for
     * @param data {@link UjetCustomData}
     * @deprecated Use {@link #startWithMenuKeyAndCustomData(String, UjetCustomData)}
     */
    @Deprecated
    public static void startWithCustomData(String apiKey, String categoryId, UjetCustomData data) {
        // Identical to startWithMenuKeyAndCustomData(categoryId, data), since apiKey is dropped.
        UjetInternal.start(categoryId, data, null, false, false);
    }

    /**
     * Start to show Ujet SDK's UI. This must be called after
     * {@link #init(Application)}.
     *
     * Menu will be displayed to prompt customers to choose a category, and redirect to
     * Agent with the selected category. This must be called after
     * {@link #init(Application)}.
     *
     * @param categoryId the category key to be routed for
     */
    public static void startWithMenuKey(String categoryId) {
        UjetInternal.start(categoryId, null, null, false, false);
    }

    /**
     * Start to show Ujet SDK's UI. This must be called after
     * {@link #init(Application)}.
     *
     * {@link UjetCustomData} must be prepared by a client. This data to be sent in a
     * ticket when starting a chat conversation.
     *
     * Menu will be displayed to prompt customers to choose a category, and redirect to
     * Agent with the selected category. This must be called after
     * {@link #init(Application)}.
     *
     * @param categoryId the category key to be routed for
     * @param data {@link UjetCustomData}
     */
    public static void startWithMenuKeyAndCustomData(String categoryId, UjetCustomData data) {
        UjetInternal.start(categoryId, data, null, false, false);
    }

    /**
     * Start to show voice IVR call of the Ujet SDK's UI. Ujet SDK UI will be invisible.
     * This must be called after {@link #init(Application)}.
     */
    public static void startIvr() {
        // The fourth flag is true only in the two startIvr variants.
        UjetInternal.start(null, null, null, true, false);
    }

    /**
     * Start to show voice IVR call of the Ujet SDK's UI. Ujet SDK UI will be invisible.
     * This must be called after {@link #init(Application)}.
     */
    public static void startIvr(String apiKey) {
        // Unlike the deprecated start overloads, this passes apiKey on as the third argument.
        UjetInternal.start(null, null, apiKey, true, false);
    }

    /**
     * Shows the current status of Ujet.
     *
     * @return The current status of Ujet
     */
    public static UjetStatus getStatus() {
        return UjetInternal.getStatus();
    }

    /**
     * Sets a callback that will be invoked when an error occurs.
     *
     * To check error code and details, validate UjetErrorCode
     *
     * @param callback a callback that will be invoked when an error occurs.
     * @deprecated For backward compatibility. Use {@link #setUjetErrorListener(UjetErrorListener)} instead
     */
    @Deprecated
    public static void setUjetErrorCallback(UjetErrorCallback callback) {
        UjetInternal.setUjetErrorCallback(callback);
    }

    /**
     * Sets a callback that will be invoked when an error occurs.
     *
     * @param listener a callback that will be invoked when an error occurs.
     */
    public static void setUjetErrorListener(UjetErrorListener listener) {
        UjetInternal.setUjetErrorListener(listener);
    }
}
