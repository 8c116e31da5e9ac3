/*
 * Fetches text labels for a language from the server through InAppIvrApi and adapts its network
 * Callback to a DataCallback. No status code is checked: any response carrying a body counts as
 * success. An empty body or a transport failure reports onError without logging. Saving does
 * nothing, and a weak reference keeps one shared instance.
 */
package co.lorbemex.android.clean.data.message.source;

import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.clean.data.InAppIvrApi;
import co.lorbemex.android.clean.data.message.MessageDataSource;
import co.lorbemex.android.clean.entity.labels.TextLabels;
import co.lorbemex.android.clean.usecase.DataCallback;

import java.lang.ref.WeakReference;

public final class AuthRemoteSource implements MessageDataSource {
    private static WeakReference<AuthRemoteSource> instance;

    public static AuthRemoteSource getInstance(InAppIvrApi api) {
        AuthRemoteSource source = instance == null ? null : instance.get();
        if (source == null) {
            source = new AuthRemoteSource(api);
            instance = new WeakReference<>(source);
        }
        return source;
    }

    private final InAppIvrApi api;

    private AuthRemoteSource(InAppIvrApi api) {
        this.api = api;
    }

    @Override
    public void getMessages(String lang, final DataCallback<TextLabels> callback) {
        api.getAudibleMessages(lang, new Callback<TextLabels>() {
            @Override
            public void onResponse(HttpRequest request, Result2<TextLabels> response) {
                // Only the presence of a body decides the outcome here.
                TextLabels body = response.body;
                if (body != null) {
                    callback.onSuccess(body);
                } else {
                    callback.onError();
                }
            }

            @Override
            public void onError(HttpRequest request, Throwable throwable) {
                callback.onError();
            }
        });
    }

    @Override
    public void saveMessages(String lang, TextLabels value) {}
}
