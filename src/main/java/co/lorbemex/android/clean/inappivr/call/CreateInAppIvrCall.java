/*
 * Starts an in-app IVR call by passing the request's fields to the repository's createCall. The
 * string that call returns becomes the response, and its error is passed on to the use case's
 * callback. Results arrive only through the inner callback, so completion can come after
 * executeUseCase returns.
 */
package co.lorbemex.android.clean.inappivr.call;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.inappivr.InAppIvrCallRepository;

import java.util.Map;

public final class CreateInAppIvrCall extends UseCase<CreateInAppIvrCall.CreateInAppIvrCallRequest, CreateInAppIvrCall.CreateInAppIvrCallResponse> {


    public static final class CreateInAppIvrCallRequest implements RequestValues {
        final String dialedNumber;
        final String callerId;
        final int callType;
        String language;
        /**
         * Unlike the other fields, language and extras are not final. extras is a string-keyed map
         * of maps and is passed to the repository unchanged.
         */
        Map<String, Map<String, Object>> extras;

        public CreateInAppIvrCallRequest(String dialedNumber, String callerId, int callType, String language, Map<String, Map<String, Object>> extras) {
            this.dialedNumber = dialedNumber;
            this.callerId = callerId;
            this.callType = callType;
            this.language = language;
            this.extras = extras;
        }
    }

    public static final class CreateInAppIvrCallResponse implements ResponseValue {
        /**
         * Holds the string the repository returned on success.
         */
        private final String callId;

        public CreateInAppIvrCallResponse(String callId) {
            this.callId = callId;
        }
    }

    private final InAppIvrCallRepository repository;

    public CreateInAppIvrCall(InAppIvrCallRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void executeUseCase(final CreateInAppIvrCallRequest requestValues) {
        // The request constructor takes callerId before callType, but createCall expects callType
        // before callerId, so the arguments are reordered here to match.
        repository.createCall(requestValues.dialedNumber, requestValues.callType, requestValues.callerId, requestValues.language, requestValues.extras, new DataCallback<String>() {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(new CreateInAppIvrCallResponse(data));
            }

            @Override
            public void onError() {
                // The error carries no detail from the repository.
                callback.onError();
            }
        });
    }
}
