/*
 * Supplies company settings by combining a local and a remote CompanyDataSource. load serves the
 * local copy unless clear has marked the data for refresh, and falls back to the remote source
 * when the local one reports an error. A remote success is saved locally before the caller hears
 * of it. One shared instance is kept through a weak reference.
 */
package co.lorbemex.android.clean.data.company;

import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.company.CallDataRepository;

import java.lang.ref.WeakReference;

public final class CallRepositoryImpl implements CallDataRepository {
    private static WeakReference<CallRepositoryImpl> instance;

    /**
     * The reference is weak, so a new repository is built once the old one has been collected.
     * While the old instance lives, the sources passed to later calls are ignored.
     */
    public static CallRepositoryImpl getInstance(CompanyDataSource local, CompanyDataSource remote) {
        CallRepositoryImpl repo = instance == null ? null : instance.get();
        if (repo == null) {
            repo = new CallRepositoryImpl(local, remote);
            instance = new WeakReference<>(repo);
        }
        return repo;
    }

    CompanyDataSource localSource;
    private CompanyDataSource remoteSource;

    /**
     * Starts false, so the first load tries local storage. clear sets it, and only a remote
     * success resets it; while it is true, load skips the local copy.
     */
    boolean fresh;

    private CallRepositoryImpl(CompanyDataSource local, CompanyDataSource remote) {
        localSource = local;
        remoteSource = remote;
    }

    @Override
    public void clear() {
        fresh = true;
    }

    @Override
    public void load(final DataCallback<CompanySettings> callback) {
        if (fresh) {
            refreshCompany(callback);
        } else {
            localSource.getCompany(new DataCallback<CompanySettings>() {
                @Override
                public void onSuccess(CompanySettings result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onError() {
                    // A local miss goes to the remote source, which also saves its result and
                    // resets the flag.
                    refreshCompany(callback);
                }
            });
        }
    }

    @Override
    public void loadFromNetwork(DataCallback<CompanySettings> callback) {
        localSource.getCompany(callback);
    }

    void refreshCompany(final DataCallback<CompanySettings> callback) {
        remoteSource.getCompany(new DataCallback<CompanySettings>() {
            @Override
            public void onSuccess(CompanySettings result) {
                localSource.saveCompany(result);
                callback.onSuccess(result);

                // Reset only after the caller's callback has run. A failed remote call leaves it
                // unchanged.
                fresh = false;
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }
}
