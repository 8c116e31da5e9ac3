/*
 * Use case that loads company settings from a CallDataRepository and wraps them in a
 * CompanyQueryResult for the callback that UseCaseHandler sets. The request chooses the path: an
 * optional cache clear, then either a network load or the repository's default load. Errors pass
 * straight through to callback.onError.
 */
package co.lorbemex.android.clean.usecase.company.impl;

import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.company.CallDataRepository;

public final class CallDataUseCase extends UseCase<CallDataUseCase.CompanyQueryParams, CallDataUseCase.CompanyQueryResult> {

    private final CallDataRepository source;

    public CallDataUseCase(CallDataRepository source) {
        this.source = source;
    }

    @Override
    public void executeUseCase(CompanyQueryParams request) {

        // Example: new CompanyQueryParams(true) clears first, then takes the default load below,
        // since that constructor leaves fromNetwork false.
        if (request.clearCache) {
            source.clear();
        }

        if (request.fromNetwork) {
            source.loadFromNetwork(new DataCallback<CompanySettings>() {
                @Override
                public void onSuccess(CompanySettings response) {

                    CompanyQueryResult result = new CompanyQueryResult(response);
                    callback.onSuccess(result);

                }

                @Override
                public void onError() {
                    callback.onError();
                }
            });
        }
        else {
            source.load(new DataCallback<CompanySettings>() {
                @Override
                public void onSuccess(CompanySettings response) {

                    CompanyQueryResult result = new CompanyQueryResult(response);
                    callback.onSuccess(result);

                }

                @Override
                public void onError() {
                    callback.onError();
                }
            });
        }

    }

    public static final class CompanyQueryResult implements ResponseValue {

        public final CompanySettings company;

        public CompanyQueryResult(CompanySettings company) {
            this.company = company;
        }
    }

    public static final class CompanyQueryParams implements RequestValues {

        /**
         * At most one of these flags is true, since each constructor fixes the other at false.
         */
        final boolean clearCache;
        final boolean fromNetwork;

        public CompanyQueryParams(boolean clearCache) {
            this.clearCache = clearCache;
            this.fromNetwork = false;
        }

        /**
         * Both constructors take one boolean, so the unused byte only makes this signature
         * distinct. A request built here never clears the cache.
         */
        public CompanyQueryParams(boolean fromNetwork, byte filler) {
            this.clearCache = false;
            this.fromNetwork = fromNetwork;
        }

    }
}
