/*
 * Keeps the text labels for a single language in a private SharedPreferences file, storing the
 * language and the labels JSON side by side. A read succeeds only when the requested language
 * matches the stored one and the JSON converts to a non-null value. A save replaces both entries.
 * One instance is shared through a weak reference.
 */
package co.lorbemex.android.clean.data.message.source;

import android.content.Context;
import android.content.SharedPreferences;

import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.data.message.MessageDataSource;
import co.lorbemex.android.clean.entity.labels.TextLabels;
import co.lorbemex.android.clean.usecase.DataCallback;

import java.lang.ref.WeakReference;

public final class AuthLocalSource implements MessageDataSource {
    private static WeakReference<AuthLocalSource> instance;

    public static AuthLocalSource getInstance(Context context, ChatUseCase serializer) {
        AuthLocalSource source = instance == null ? null : instance.get();
        if (source == null) {
            source = new AuthLocalSource(context, serializer);
            instance = new WeakReference<>(source);
        }
        return source;
    }

    private final SharedPreferences prefs;
    private final ChatUseCase serializer;

    private AuthLocalSource(Context context, ChatUseCase serializer) {
        this.serializer = serializer;
        this.prefs = context.getSharedPreferences("co.lorbemex.android.data.audible_message", Context.MODE_PRIVATE);
    }

    @Override
    public void getMessages(String lang, DataCallback<TextLabels> callback) {
        String requestLang = prefs.getString("lang", null);
        // lang must not be null because equals is called on it. With nothing saved, requestLang is
        // null and the read fails; a stored en with a requested fr also fails.
        if (!lang.equals(requestLang)) {
            callback.onError();
            return;
        }

        String messages = prefs.getString("audible_messages", null);
        TextLabels result = serializer.fromJson(messages, TextLabels.class);

        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onError();
        }
    }

    @Override
    public void saveMessages(String lang, TextLabels value) {
        // Only one language is kept. Saving fr after en overwrites both keys, so a later request
        // for en reports onError.
        String valueJson = serializer.toJson(value);
        // Both keys are written in one edit so the language and its labels are committed together.
        prefs.edit()
                .putString("lang", lang)
                .putString("audible_messages", valueJson)
                .apply();
    }
}
