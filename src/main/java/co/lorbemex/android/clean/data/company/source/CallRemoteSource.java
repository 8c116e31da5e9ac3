/*
 * Fetches company settings from the server through InAppIvrApi and adapts its network Callback to
 * a DataCallback. Only a 200 response with a body counts as success. Other status codes are logged
 * as warnings and transport failures as errors, and both report onError. saveCompany does nothing,
 * and a weak reference keeps one shared instance.
 */
package co.lorbemex.android.clean.data.company.source;

import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.clean.data.InAppIvrApi;
import co.lorbemex.android.clean.data.company.CompanyDataSource;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.libs.logging.Logger;

import java.lang.ref.WeakReference;

public final class CallRemoteSource implements CompanyDataSource {
    private static WeakReference<CallRemoteSource> instance;

    public static CallRemoteSource getInstance(InAppIvrApi api) {
        CallRemoteSource source = instance == null ? null : instance.get();
        if (source == null) {
            source = new CallRemoteSource(api);
            instance = new WeakReference<>(source);
        }
        return source;
    }

    private final InAppIvrApi api;

    private CallRemoteSource(InAppIvrApi api) {
        this.api = api;
    }

    @Override
    public void getCompany(final DataCallback<CompanySettings> callback) {
        api.getCompany(new Callback<CompanySettings>() {
            @Override
            public void onResponse(HttpRequest request, Result2<CompanySettings> response) {
                // A 200 response with an empty body still fails, but without a log line. A code
                // such as 404 is logged together with its error message.
                if (response.code == 200) {
                    CompanySettings body = response.body;
                    if (body != null) {
                        callback.onSuccess(body);
                    } else {
                        callback.onError();
                    }
                } else {
                    Logger.warn("Not expected response code: %d, message: %s",
                            response.code, response.errorMessage);
                    callback.onError();
                }
            }

            @Override
            public void onError(HttpRequest request, Throwable throwable) {
                // The caller is notified before the failure is logged.
                callback.onError();
                Logger.error(throwable, "Failed to get the company from the server");
            }
        });
    }

    @Override
    public void saveCompany(CompanySettings value) {}
}
