/*
 * Fronts two in-app IVR call data sources: argument reads, writes and clearing go to the local
 * source, while creating a call goes only to the remote source. getInstance keeps one weakly held
 * repository, so the sources given at creation are used until it is reclaimed and rebuilt from a
 * later call's sources.
 */
package co.lorbemex.android.clean.data.inappivr;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;
import co.lorbemex.android.clean.inappivr.InAppIvrCallRepository;

import java.lang.ref.WeakReference;
import java.util.Map;

public class InAppIvrCallRepositoryImpl implements InAppIvrCallRepository {

    private static WeakReference<InAppIvrCallRepositoryImpl> instance;

    private InAppIvrCallDataSource localSource;
    private InAppIvrCallDataSource remoteSource;

    private InAppIvrCallRepositoryImpl(InAppIvrCallDataSource localSource,
                                       InAppIvrCallDataSource remoteSource) {
        this.localSource = localSource;
        this.remoteSource = remoteSource;
    }

    public static InAppIvrCallRepositoryImpl getInstance(InAppIvrCallDataSource localSource,
                                                         InAppIvrCallDataSource remoteSource) {
        InAppIvrCallRepositoryImpl repositoryImpl = instance != null ? instance.get() : null;
        if (repositoryImpl == null) {
            repositoryImpl = new InAppIvrCallRepositoryImpl(localSource, remoteSource);
            instance = new WeakReference<>(repositoryImpl);
        }
        return repositoryImpl;
    }

    @Override
    public InAppIvrCallArgs getInAppIvrCallArgs() {
        return localSource.getArgs();
    }

    @Override
    public void setInAppIvrCallArgs(InAppIvrCallArgs args) {
        localSource.saveArgs(args);
    }

    @Override
    public void createCall(String alias, int menuId, String menuTag,
                           String authJsonToken, Map<String, Map<String, Object>> nativeData,
                           DataCallback<String> callback) {
        // The argument order differs from this method's: the data source takes menuTag before
        // menuId, so the two are swapped here to line up.
        remoteSource.informCall(alias, menuTag, menuId, authJsonToken, nativeData, callback);
    }

    @Override
    public void clearCall() {
        // Only the local copy is cleared; no request is sent to the remote source.
        localSource.clearArgs();
    }

}
