/*
 * Keeps company settings as JSON under the key company in a private SharedPreferences file, with
 * an in-memory copy in front of it. Reads serve the memory copy first, then parse the stored JSON
 * and remember the result. Writes update both. One instance is shared through a weak reference.
 */
package co.lorbemex.android.clean.data.company.source;

import android.content.Context;
import android.content.SharedPreferences;

import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.data.company.CompanyDataSource;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.usecase.DataCallback;

import java.lang.ref.WeakReference;

public final class CallLocalSource implements CompanyDataSource {
    private static WeakReference<CallLocalSource> instance;

    public static CallLocalSource getInstance(Context context, ChatUseCase serializer) {
        CallLocalSource source = instance == null ? null : instance.get();
        if (source == null) {
            source = new CallLocalSource(context, serializer);
            instance = new WeakReference<>(source);
        }
        return source;
    }

    private SharedPreferences prefs;
    private ChatUseCase serializer;

    /**
     * Set by a successful read or by a save. Once it is set, getCompany no longer reads
     * preferences for this instance.
     */
    private CompanySettings cachedCompany;

    private CallLocalSource(Context context, ChatUseCase serializer) {
        prefs = context.getSharedPreferences("co.lorbemex.android.data.company", Context.MODE_PRIVATE);
        this.serializer = serializer;
    }

    @Override
    public void getCompany(DataCallback<CompanySettings> callback) {
        if (cachedCompany != null) {
            callback.onSuccess(cachedCompany);
            return;
        }

        // When nothing is saved, json is null. Whatever the serializer returns for this string
        // decides the outcome, and a null result reports onError.
        String json = prefs.getString("company", null);
        CompanySettings value = serializer.fromJson(json, CompanySettings.class);

        if (value != null) {
            cachedCompany = value;
            callback.onSuccess(value);
        } else {
            callback.onError();
        }
    }

    @Override
    public void saveCompany(CompanySettings value) {
        String valueJson = serializer.toJson(value, CompanySettings.class);
        // apply writes to disk in the background, so later reads are served from the memory copy
        // set just below.
        prefs.edit()
                .putString("company", valueJson)
                .apply();
        cachedCompany = value;
    }
}
