/*
 * Asks the server which VoIP providers are enabled and reports a chosen provider, no provider, or
 * a failure to a VoipProviderCallback. The package-private fields are shared with the provider
 * callbacks and CreateCallCallback. Those classes load the language through the interactor, build
 * the create-call request and store the created call in the repository. cachedLanguage is filled
 * by LanguageLoadCallback and reused by every later request through this creator.
 */
package co.lorbemex.android.service.call;

import android.content.Context;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.libs.logging.Logger;

import java.net.HttpURLConnection;

/**
 * Creates calls on the server
 */
public final class CallCreator {
    /**
     * Exactly one of these three methods is called for each fetch.
     */
    public interface VoipProviderCallback {
        void onProviderSelected(VoipProvider provider);

        void onNoProviders();

        void onFailure();
    }

    /**
     * onError receives code 0 and a null message when there is no HTTP status to report.
     */
    public interface CallRequestCallback {
        void onCallCreated(Call2 call);

        void onCancelled();

        void onError(int code, String message);
    }

    final LanguageRequest languageUseCase;
    final UjetApiClient api;
    final UseCaseHandler interactor;
    final Context context;
    public final LocalRepository repository;

    /**
     * Null until the first language lookup finishes. After that, even after a failed lookup, call
     * requests skip the lookup.
     */
    String cachedLanguage;

    public CallCreator(Context context,
                       UjetApiClient api,
                       LanguageRequest languageUseCase,
                       UseCaseHandler interactor,
                       LocalRepository repository) {
        this.context = context;
        this.api = api;
        this.languageUseCase = languageUseCase;
        this.interactor = interactor;
        this.repository = repository;
    }

    public final void fetchVoipProviders(final VoipProviderCallback callback) {
        api.getVoipProviders(new Callback<String[]>() {
            @Override
            public void onResponse(HttpRequest httpRequest, Result2<String[]> result) {
                // Only HTTP 200 is inspected. Any other status, such as 404 or 500, and any
                // transport error end in onFailure.
                if (result.code == HttpURLConnection.HTTP_OK) {
                    final String[] voipProviders = result.body;

                    if (voipProviders == null) {
                        Logger.error("Failed to parse VoIP list body");
                        callback.onFailure();
                        return;
                    }

                    // VoipProvider.firstAvailable chooses from the server's list. A null result is
                    // reported as onNoProviders, which callers treat apart from onFailure.
                    final VoipProvider provider = VoipProvider.firstAvailable(voipProviders);
                    if (provider != null) {
                        callback.onProviderSelected(provider);
                    } else {
                        Logger.error("No VoIP provider available");
                        callback.onNoProviders();
                    }
                } else {
                    Logger.error("Couldn't get enabled VoIP providers");
                    callback.onFailure();
                }
            }

            @Override
            public void onError(HttpRequest httpRequest, Throwable throwable) {
                callback.onFailure();
            }
        });
    }
}
