/*
 * Sends in-app IVR call reports to the server through InAppIvrApi and turns the HTTP outcome into
 * a DataCallback success or error. The argument methods are empty because argument storage belongs
 * to the local store, so getArgs always returns null here. The instance is held weakly and rebuilt
 * with the given api once reclaimed.
 */
package co.lorbemex.android.clean.data.inappivr.local;

import co.lorbemex.android.clean.data.InAppIvrApi;
import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.data.inappivr.InAppIvrCallDataSource;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Makes a request to the in-app ivr call api
 */
public class RemoteInAppIvrCallStore implements InAppIvrCallDataSource {

    private static WeakReference<RemoteInAppIvrCallStore> instance;

    private final InAppIvrApi api;

    private RemoteInAppIvrCallStore(InAppIvrApi inAppIvrApi) {
        api = inAppIvrApi;
    }

    public static RemoteInAppIvrCallStore getInstance(InAppIvrApi inAppIvrApi) {
        RemoteInAppIvrCallStore remoteInAppIvrCallStore = instance == null ? null : instance.get();
        if (remoteInAppIvrCallStore == null) {
            remoteInAppIvrCallStore = new RemoteInAppIvrCallStore(inAppIvrApi);
            instance = new WeakReference<>(remoteInAppIvrCallStore);
        }
        return remoteInAppIvrCallStore;
    }

    @Override
    public InAppIvrCallArgs getArgs() {
        // Do nothing
        return null;
    }

    @Override
    public void saveArgs(InAppIvrCallArgs args) {
        // Do nothing
    }

    @Override
    public void informCall(String alias, String menuTag, int menuId,
                           String authJsonToken, Map<String, Map<String, Object>> nativeData,
                           final DataCallback<String> callback) {
        // Adapts the network callback to the caller's DataCallback, so the caller sees only a
        // success carrying a string or a bare error.
        Callback<String> apiCallback = new Callback<String>() {
            @Override
            public void onResponse(HttpRequest request, Result2<String> result) {
                // Only status 200 counts as success; any other status, including other 2xx codes,
                // is reported as onError without the body.
                if (result.code == 200) {
                    // The success value passed on is the response body.
                    callback.onSuccess(result.body);
                } else {
                    callback.onError();
                }
            }

            @Override
            public void onError(HttpRequest request, Throwable t) {
                // Transport failures are logged with their Throwable before the caller is told,
                // since onError carries no detail.
                Logger.log(t, "Failed to inform InAppIvrCall");
                callback.onError();
            }
        };
        // The result reaches the caller only through apiCallback, never as a return value.
        api.createInAppIvrCall(alias, menuId, menuTag, authJsonToken, nativeData, apiCallback);
    }

    @Override
    public void clearArgs() {
        // Do nothing
    }

}
