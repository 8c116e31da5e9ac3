/*
 * Keeps the arguments of an in-app IVR call and clears the call. It also creates a call from a
 * dialed number, type, caller id, language and nested extras, and delivers the outcome to a
 * DataCallback.
 */
package co.lorbemex.android.clean.inappivr;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;

import java.util.Map;

public interface InAppIvrCallRepository {
    void setInAppIvrCallArgs(InAppIvrCallArgs args);

    InAppIvrCallArgs getInAppIvrCallArgs();

    void createCall(String dialedNumber, int callType, String callerId, String language, Map<String, Map<String, Object>> extras, DataCallback<String> callback);

    void clearCall();
}
