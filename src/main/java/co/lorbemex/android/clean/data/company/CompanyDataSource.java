/*
 * Declares one store of company settings: an asynchronous read reported through a DataCallback,
 * and a write.
 */
package co.lorbemex.android.clean.data.company;

import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.usecase.DataCallback;

public interface CompanyDataSource {
    void getCompany(DataCallback<CompanySettings> callback);

    void saveCompany(CompanySettings value);
}
