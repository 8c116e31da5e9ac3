/*
 * Stores in-app IVR call arguments through the repository and reports success with an empty
 * response. It then logs the call id and the link-start flag from those arguments.
 */
package co.lorbemex.android.clean.inappivr.call;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.inappivr.InAppIvrCallRepository;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;
import co.lorbemex.android.libs.logging.Logger;

public final class SaveInAppIvrCallArgs extends UseCase<SaveInAppIvrCallArgs.SaveInAppIvrCallRequest, SaveInAppIvrCallArgs.SaveInAppIvrCallResponse> {

    public final static class SaveInAppIvrCallRequest implements RequestValues {
        final InAppIvrCallArgs args;

        public SaveInAppIvrCallRequest(final InAppIvrCallArgs args) {
            this.args = args;
        }
    }

    public final static class SaveInAppIvrCallResponse implements ResponseValue {
    }


    private final InAppIvrCallRepository repository;

    public SaveInAppIvrCallArgs(InAppIvrCallRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void executeUseCase(SaveInAppIvrCallArgs.SaveInAppIvrCallRequest requestValues) {
        repository.setInAppIvrCallArgs(requestValues.args);
        callback.onSuccess(new SaveInAppIvrCallArgs.SaveInAppIvrCallResponse());

        // This runs after the callback, so the caller is notified before the log line is written.
        // It reads fields of args, which must therefore be non-null.
        Logger.log("SaveInAppIvrCallArgs callId: %d, startFromLink: %s", requestValues.args.callId, requestValues.args.isStartedFromLink);
    }
}
