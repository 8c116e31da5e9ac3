/*
 * Handles the provider fetch for a scheduled call. Once a provider is chosen, it builds a
 * CreateCallRequest with menu, language, provider, scheduled call type, the formatted scheduled
 * time and the phone number, and sends it through CreateCallCallback. The language is taken from
 * the creator's cache or loaded through LanguageLoadCallback, which then runs the same step. No
 * providers maps to onCancelled, and a fetch failure maps to onError with code 0.
 */
package co.lorbemex.android.service.call;

import co.lorbemex.android.request.CreateCallRequest;
import co.lorbemex.android.app.request.verification.security.VerificationChecker;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.common.util.DateUtils;
import co.lorbemex.android.common.util.Transformer;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.libs.logging.Logger;

import java.util.Date;

public final class ScheduledCallProviderCallback implements CallCreator.VoipProviderCallback {
    final CallCreator creator;
    final int menuId;
    /**
     * Turned into a string by DateUtils.format when the request is built.
     */
    final Date scheduledAt;
    final String phoneNumber;
    final CallCreator.CallRequestCallback callback;

    public ScheduledCallProviderCallback(CallCreator creator,
                                         int menuId,
                                         Date scheduledAt,
                                         String phoneNumber,
                                         CallCreator.CallRequestCallback callback) {
        this.creator = creator;
        this.menuId = menuId;
        this.scheduledAt = scheduledAt;
        this.phoneNumber = phoneNumber;
        this.callback = callback;
    }


    @Override
    public final void onProviderSelected(final VoipProvider provider) {
        // Read once before any language lookup and captured by the transformer below.
        final boolean verifiable = new VerificationChecker(creator.context).isVerificationAvailable();
        final Transformer<String, Void> callAction = new Transformer<String, Void>() {
            @Override
            public Void transform(String language) {
                final CreateCallRequest request = new CreateCallRequest();
                request.call.menuId = menuId;
                request.call.language = language;
                request.call.voipProvider = provider.key;
                request.call.callType = CallMode.Scheduled.value;
                request.call.scheduledAt = DateUtils.format(scheduledAt);
                // The phone number is set on the request itself, not on the call options.
                request.phoneNumber = phoneNumber;
                request.verifiable = verifiable;

                Logger.debug("Creating call with [%s]", request);
                creator.api.createCall(request, new CreateCallCallback(creator, callback));
                return null;
            }
        };

        // On a hit, the request goes out within this call; on a miss, LanguageLoadCallback sends
        // it once the language arrives.
        if (creator.cachedLanguage != null) {
            // Cache hit
            callAction.transform(creator.cachedLanguage);
        } else {
            creator.interactor.execute(creator.languageUseCase, new LanguageRequest.LanguageParams(), new LanguageLoadCallback(creator, callAction));
        }
    }

    @Override
    public final void onNoProviders() {
        // Having no usable provider ends the request as cancelled rather than as an error.
        callback.onCancelled();
    }

    @Override
    public final void onFailure() {
        // Code 0 with a null message marks a failure that has no HTTP status.
        callback.onError(0, null);
    }
}
