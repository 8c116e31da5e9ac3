/*
 * Receives the end-user fetch outcome and writes a success straight into the chat repository's
 * endUser field.
 */
package co.lorbemex.android.service;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.enduser.update.FetchEndUser;

/**
 * Stores the fetched end user on the chat data. A failed fetch leaves the existing value
 * unchanged.
 */
final class EndUserFetchCallback implements UseCase.UseCaseCallback {
    final UjetChatService service;

    EndUserFetchCallback(UjetChatService service) {
        this.service = service;
    }

    @Override
    public final void onSuccess(Object response) {
        // The response must be a FetchEndUserResponse; any other type throws ClassCastException.
        FetchEndUser.FetchEndUserResponse res = (FetchEndUser.FetchEndUserResponse) response;
        service.chatRepository.endUser = res.endUser;
    }

    @Override
    public final void onError() {
    }
}
