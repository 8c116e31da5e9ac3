/*
 * Keeps the in-app IVR call arguments as JSON under one key in a private preferences file, using
 * the serializer in both directions. Only argument storage is handled here; informCall does
 * nothing.
 */
package co.lorbemex.android.clean.data.inappivr.local;

import android.content.Context;
import android.content.SharedPreferences;

import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.data.inappivr.InAppIvrCallDataSource;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Used to maintain in-app ivr call args
 */
public class LocalInAppIvrCallStore implements InAppIvrCallDataSource {

    /**
     * Held weakly, so the store may be reclaimed when unused and rebuilt from the next getInstance
     * arguments.
     */
    private static WeakReference<LocalInAppIvrCallStore> instance;

    private final SharedPreferences preferences;
    private final ChatUseCase serializer;

    private LocalInAppIvrCallStore(Context context, ChatUseCase serializer) {
        preferences = context.getSharedPreferences("co.lorbemex.android.data.in_app_ivr",
                Context.MODE_PRIVATE);
        this.serializer = serializer;
    }

    public static LocalInAppIvrCallStore getInstance(Context context, ChatUseCase serializer) {
        LocalInAppIvrCallStore store = instance == null ? null : instance.get();
        if (store == null) {
            store = new LocalInAppIvrCallStore(context, serializer);
            instance = new WeakReference<>(store);
        }

        return store;
    }

    @Override
    public InAppIvrCallArgs getArgs() {
        final String inAppIvrCallArgsJson = preferences.getString("in_app_ivr_call_args", null);
        // Reads the key written by saveArgs and removed by clearArgs.
        return serializer.fromJson(inAppIvrCallArgsJson, InAppIvrCallArgs.class);
    }

    @Override
    public void saveArgs(InAppIvrCallArgs args) {
        final String inAppIvrCallArgsJson = serializer.toJson(args, InAppIvrCallArgs.class);
        // apply changes memory at once and writes to disk later, so an immediate getArgs already
        // sees the new arguments.
        preferences.edit().putString("in_app_ivr_call_args", inAppIvrCallArgsJson).apply();
    }

    /**
     * The callback is never called here; InAppIvrCallRepositoryImpl sends calls only to its remote
     * source.
     */
    @Override
    public void informCall(String alias, String menuTag, int menuId, String authJsonToken,
                           Map<String, Map<String, Object>> nativeData, DataCallback<String> callback) {
        // Do nothing
    }

    @Override
    public void clearArgs() {
        // After removal, getArgs reads the null default again.
        preferences.edit().remove("in_app_ivr_call_args").apply();
    }

}
