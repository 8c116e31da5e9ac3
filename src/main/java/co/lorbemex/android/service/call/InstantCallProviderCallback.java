/*
 * Handles the provider fetch for an instant call. Once a provider is chosen, it builds a
 * CreateCallRequest with the menu, language, provider and instant call type and sends it with
 * CreateCallCallback. The language comes from the creator's cache or, on a miss, from the language
 * use case through LanguageLoadCallback, which then runs the same request-building step. No
 * providers maps to onCancelled, and a fetch failure maps to onError with code 0.
 */
package co.lorbemex.android.service.call;

import co.lorbemex.android.request.CreateCallRequest;
import co.lorbemex.android.app.request.verification.security.VerificationChecker;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.common.util.Transformer;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.libs.logging.Logger;

final class InstantCallProviderCallback implements CallCreator.VoipProviderCallback {
    final CallCreator creator;

    /**
     * When non-null, the request carries this reason as a voicemail request.
     */
    final String voicemailReason;
    final int menuId;
    final CallCreator.CallRequestCallback callback;

    InstantCallProviderCallback(CallCreator creator,
                                String voicemailReason,
                                int menuId,
                                CallCreator.CallRequestCallback callback) {
        this.creator = creator;
        this.voicemailReason = voicemailReason;
        this.menuId = menuId;
        this.callback = callback;
    }

    @Override
    public final void onProviderSelected(final VoipProvider provider) {
        // Read once here, before any language lookup, and captured by the transformer.
        final boolean verifiable = new VerificationChecker(creator.context).isVerificationAvailable();
        final Transformer<String, Void> callAction = new Transformer<String, Void>() {
            @Override
            public Void transform(String language) {
                final CreateCallRequest request;
                // The non-null branch builds a fresh CallOptions and adds voicemailReason; the
                // other fields match the first branch.
                if (voicemailReason == null) {
                    request = new CreateCallRequest();
                    request.call.voipProvider = provider.key;
                    request.call.menuId = menuId;
                    request.call.language = language;
                    request.call.callType = CallMode.Instant.value;
                    request.verifiable = verifiable;
                } else {
                    request = new CreateCallRequest();
                    request.call = new CreateCallRequest.CallOptions();
                    request.call.menuId = menuId;
                    request.call.language = language;
                    request.call.voicemailReason = voicemailReason;
                    request.call.voipProvider = provider.key;
                    request.call.callType = CallMode.Instant.value;
                    request.verifiable = verifiable;
                }

                Logger.debug("Creating call with [%s]", request);
                creator.api.createCall(request, new CreateCallCallback(creator, callback));
                return null;
            }
        };

        // On a hit, the request is sent within this call; on a miss, it is sent later from the use
        // case callback.
        if (creator.cachedLanguage != null) {
            // Cache hit
            callAction.transform(creator.cachedLanguage);
        } else {
            creator.interactor.execute(creator.languageUseCase, new LanguageRequest.LanguageParams(), new LanguageLoadCallback(creator, callAction));
        }
    }

    @Override
    public final void onNoProviders() {
        callback.onCancelled();
    }

    @Override
    public final void onFailure() {
        callback.onError(0, null);
    }
}
