/*
 * Persists the end user as JSON under "end_user" and a separate name string under "lang" in a
 * private preferences file, and reports reads through DataCallback.
 */
package co.lorbemex.android.clean.data.enduser;

import android.content.Context;
import android.content.SharedPreferences;

import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.entity.enduser.EndUser;
import co.lorbemex.android.clean.enduser.EndUserRepository;

public class EndUserStore implements EndUserRepository {

    /**
     * A strong static reference: the first store created lives for the process, and the arguments
     * of later getInstance calls are ignored.
     */
    private static EndUserStore instance;

    private final SharedPreferences preferences;
    private final ChatUseCase serializer;

    private EndUserStore(Context context, ChatUseCase serializer) {
        preferences = context.getSharedPreferences("co.lorbemex.android.data.end_user", Context.MODE_PRIVATE);
        this.serializer = serializer;
    }

    public static EndUserStore getInstance(Context context, ChatUseCase serializer) {
        if (instance == null) {
            instance = new EndUserStore(context, serializer);
        }
        return instance;
    }

    @Override
    public void fetchEndUser(DataCallback<EndUser> callback) {
        String endUserSource = preferences.getString("end_user", null);
        EndUser endUser = serializer.fromJson(endUserSource, EndUser.class);
        // Whenever fromJson yields null, the caller gets onError rather than a null success.
        if (endUser != null) {
            callback.onSuccess(endUser);
        } else {
            callback.onError();
        }
    }

    @Override
    public void saveEndUser(EndUser endUser) {
        String serializedEndUser = serializer.toJson(endUser, EndUser.class);
        preferences.edit().putString("end_user", serializedEndUser).apply();
    }

    @Override
    public void saveEndUserName(String name) {
        // A null name removes the key instead of storing null, so fetchEndUserName then reports
        // onError.
        SharedPreferences.Editor editor = name == null ? preferences.edit()
                .remove("lang")
                : preferences.edit().putString("lang", name);
        editor.apply();
    }

    @Override
    public void fetchEndUserName(DataCallback<String> callback) {
        String name = preferences.getString("lang", null);
        // An empty string counts as a stored name and goes to onSuccess.
        if (name != null){
            callback.onSuccess(name);
        } else {
            callback.onError();
        }
    }

}
