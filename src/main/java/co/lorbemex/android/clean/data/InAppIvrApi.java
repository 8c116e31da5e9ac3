/*
 * Declares the asynchronous server calls for company settings, IVR call creation, audible message
 * labels and menus. Each call reports its outcome through a network Callback instead of returning
 * it.
 */
package co.lorbemex.android.clean.data;

import co.lorbemex.android.network.Callback;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.entity.labels.TextLabels;
import co.lorbemex.android.clean.entity.menu.Menu;

import java.util.Map;

public interface InAppIvrApi {
    void getCompany(Callback<CompanySettings> callback);

    /**
     * contactInfo maps each name to its own map of values, and the created call's result arrives
     * as a String.
     */
    void createInAppIvrCall(String from,
                       int callType,
                       String phoneNumber,
                       String callerId,
                       Map<String, Map<String, Object>> contactInfo,
                       Callback<String> callback);

    void getAudibleMessages(String locale, Callback<TextLabels> callback);

    void getMenus(String locale, String companyId, Callback<Menu[]> callback);
}
