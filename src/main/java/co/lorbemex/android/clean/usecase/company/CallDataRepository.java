/*
 * Contract for loading CompanySettings, by default or from the network, through DataCallback, plus
 * a clear step that CallDataUseCase runs first on request.
 */
package co.lorbemex.android.clean.usecase.company;

import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.usecase.DataCallback;

public interface CallDataRepository {

    void load(DataCallback<CompanySettings> callback);

    void loadFromNetwork(DataCallback<CompanySettings> callback);

    void clear();

}
