/*
 * Supplies text labels for a language by combining a local and a remote MessageDataSource.
 * Normally it reads the local copy and asks the remote source directly when that fails. After
 * clear it goes to the remote source first, and on success it saves the labels locally and resets
 * the stale flag. One shared instance is held through a weak reference.
 */
package co.lorbemex.android.clean.data.message;

import co.lorbemex.android.clean.entity.labels.TextLabels;
import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.lookup.AuthRepository;

import java.lang.ref.WeakReference;

public final class AuthRepositoryImpl implements AuthRepository {
    private static WeakReference<AuthRepositoryImpl> instance;

    public static AuthRepositoryImpl getInstance(MessageDataSource local, MessageDataSource remote) {
        AuthRepositoryImpl repo = instance == null ? null : instance.get();
        if (repo == null) {
            repo = new AuthRepositoryImpl(local, remote);
            instance = new WeakReference<>(repo);
        }
        return repo;
    }

    final MessageDataSource localSource;
    final MessageDataSource remoteSource;

    /**
     * Starts false, so the first load reads local storage. clear sets it, and only a remote
     * success in the stale branch resets it.
     */
    boolean stale;

    private AuthRepositoryImpl(MessageDataSource local, MessageDataSource remote) {
        localSource = local;
        remoteSource = remote;
    }

    @Override
    public void clear() {
        stale = true;
    }

    @Override
    public void load(final String lang, final DataCallback<TextLabels> callback) {
        MessageDataSource dataSource;
        DataCallback<TextLabels> tempCallback;
        // Chooses the source and wraps the caller's callback here, then issues the single request
        // at the end so both paths share it.
        if (stale) {
            dataSource = remoteSource;
            tempCallback = new DataCallback<TextLabels>() {
                @Override
                public void onSuccess(TextLabels result) {
                    stale = false;
                    localSource.saveMessages(lang, result);
                    callback.onSuccess(result);
                }

                @Override
                public void onError() {
                    callback.onError();
                }
            };
        } else {
            dataSource = localSource;
            tempCallback = new DataCallback<TextLabels>() {
                @Override
                public void onSuccess(TextLabels result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onError() {
                    // The fallback result goes straight to the caller. It is not saved locally and
                    // the stale flag is left unchanged.
                    remoteSource.getMessages(lang, callback);
                }
            };
        }

        dataSource.getMessages(lang, tempCallback);
    }
}
