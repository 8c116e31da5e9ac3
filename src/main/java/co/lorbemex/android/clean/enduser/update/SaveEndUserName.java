/*
 * Saves a name string through the repository and then reports success with an empty response. The
 * name is passed on as given, with no check for null or empty values.
 */
package co.lorbemex.android.clean.enduser.update;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.enduser.EndUserRepository;

public final class SaveEndUserName extends UseCase<SaveEndUserName.SaveEndUserNameRequest, SaveEndUserName.SaveEndUserNameResponse> {

    private EndUserRepository repository;

    public SaveEndUserName(EndUserRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void executeUseCase(SaveEndUserNameRequest requestValues) {
        repository.saveEndUserName(requestValues.name);
        // Success follows the save call directly, so it means only that the call returned, not
        // that the write was confirmed.
        callback.onSuccess(new SaveEndUserNameResponse());
    }

    public final static class SaveEndUserNameRequest implements RequestValues {
        final String name;

        public SaveEndUserNameRequest(String name) {
            this.name = name;
        }
    }

    public final static class SaveEndUserNameResponse implements ResponseValue {
    }
}
