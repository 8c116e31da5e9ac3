/*
 * Contract for the local and remote in-app IVR call stores: keeping call arguments locally and
 * reporting a call, with its string result delivered through the callback.
 */
package co.lorbemex.android.clean.data.inappivr;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs;

import java.util.Map;

public interface InAppIvrCallDataSource {

    InAppIvrCallArgs getArgs();

    void saveArgs(InAppIvrCallArgs args);

    void informCall(String alias, String menuTag, int menuId,
                    String authJsonToken, Map<String, Map<String, Object>> nativeData,
                    DataCallback<String> callback);

    void clearArgs();
}
