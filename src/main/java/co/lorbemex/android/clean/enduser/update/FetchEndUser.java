/*
 * Loads the end user from the repository and forwards the outcome to the use case's callback. A
 * result is wrapped in a response, and an error is passed through without detail. The request has
 * no fields.
 */
package co.lorbemex.android.clean.enduser.update;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.enduser.EndUserRepository;
import co.lorbemex.android.clean.entity.enduser.EndUser;

public final class FetchEndUser extends UseCase<FetchEndUser.FetchEndUserRequest, FetchEndUser.FetchEndUserResponse> {
    public static final class FetchEndUserRequest implements RequestValues {
        public FetchEndUserRequest() {
        }
    }

    public static final class FetchEndUserResponse implements ResponseValue {
        public EndUser endUser;

        public FetchEndUserResponse(EndUser endUser) {
            this.endUser = endUser;
        }
    }

    // use cases repository
    private final EndUserRepository repository;

    public FetchEndUser(EndUserRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void executeUseCase(FetchEndUserRequest requestValues) {
        // The result arrives through the repository's callback, so executeUseCase may return
        // before the use case's callback fires.
        repository.fetchEndUser(new DataCallback<EndUser>() {
            @Override
            public void onSuccess(EndUser data) {
                // The value is wrapped as received, without checks, so a null end user reaches the
                // caller inside the response.
                callback.onSuccess(new FetchEndUserResponse(data));
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }
}
