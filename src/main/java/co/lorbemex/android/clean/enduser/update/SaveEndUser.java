/*
 * Passes the end user held in the request straight to the repository's save method in a single
 * call.
 */
package co.lorbemex.android.clean.enduser.update;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.enduser.EndUserRepository;
import co.lorbemex.android.clean.entity.enduser.EndUser;

public final class SaveEndUser extends UseCase<SaveEndUser.SaveEndUserRequest, UseCase.ResponseValue> {
    public final static class SaveEndUserRequest implements RequestValues {
        /**
         * Package-private, so it is read only by executeUseCase within this package.
         */
        EndUser endUser;

        public SaveEndUserRequest(EndUser endUser) {
            this.endUser = endUser;
        }
    }

    // use cases repository
    private EndUserRepository repository;

    public SaveEndUser(EndUserRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void executeUseCase(SaveEndUserRequest requestValues) {
        repository.saveEndUser(requestValues.endUser);
    }
}
