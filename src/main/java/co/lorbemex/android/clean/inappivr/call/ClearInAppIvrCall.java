/*
 * Clears the current in-app IVR call through the repository and then reports success with an empty
 * response. Neither the request nor the response carries data.
 */
package co.lorbemex.android.clean.inappivr.call;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.inappivr.InAppIvrCallRepository;

public final class ClearInAppIvrCall extends UseCase<ClearInAppIvrCall.ClearInAppIvrCallRequest, ClearInAppIvrCall.ClearInAppIvrCallResponse> {

    public static final class ClearInAppIvrCallRequest implements RequestValues {
    }

    public static final class ClearInAppIvrCallResponse implements ResponseValue {
    }

    private final InAppIvrCallRepository repository;

    public ClearInAppIvrCall(InAppIvrCallRepository repository) {
        this.repository = repository;
    }


    @Override
    public final void executeUseCase(ClearInAppIvrCallRequest requestValues) {
        repository.clearCall();
        // Success is reported once clearCall returns, and this class has no error path.
        callback.onSuccess(new ClearInAppIvrCallResponse());
    }
}
