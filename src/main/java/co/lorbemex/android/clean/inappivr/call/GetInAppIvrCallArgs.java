/*
 * Reads the stored in-app IVR call arguments and returns them in a response. It always reports
 * through success, even when the repository has nothing stored.
 */
package co.lorbemex.android.clean.inappivr.call;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.inappivr.InAppIvrCallRepository;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;

public final class GetInAppIvrCallArgs extends UseCase<GetInAppIvrCallArgs.GetInAppIvrCallArgsRequest, GetInAppIvrCallArgs.GetInAppIvrCallArgsResponse> {

    public static final class GetInAppIvrCallArgsRequest implements RequestValues {
    }

    public static final class GetInAppIvrCallArgsResponse implements ResponseValue {
        public InAppIvrCallArgs args;

        public GetInAppIvrCallArgsResponse(InAppIvrCallArgs args) {
            this.args = args;
        }
    }

    private final InAppIvrCallRepository repository;

    public GetInAppIvrCallArgs(InAppIvrCallRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void executeUseCase(GetInAppIvrCallArgsRequest requestValues) {
        InAppIvrCallArgs args = repository.getInAppIvrCallArgs();
        // There is no error path, so a null from the repository reaches the caller as a response
        // whose args is null.
        callback.onSuccess(new GetInAppIvrCallArgsResponse(args));
    }
}
