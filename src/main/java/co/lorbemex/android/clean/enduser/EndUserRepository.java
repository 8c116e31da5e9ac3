/*
 * Saves end-user data with direct calls and fetches it asynchronously, delivering either a value
 * or a bare error to a DataCallback.
 */
package co.lorbemex.android.clean.enduser;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.entity.enduser.EndUser;

public interface EndUserRepository {
    void saveEndUser(EndUser endUser);
    void saveEndUserName(String name);
    void fetchEndUserName(DataCallback<String> callback);
    void fetchEndUser(DataCallback<EndUser> callback);
}
