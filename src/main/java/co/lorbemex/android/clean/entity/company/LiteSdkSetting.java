package co.lorbemex.android.clean.entity.company;

import co.lorbemex.android.libs.json.JsonField;

/**
 * The stored in-app flag is never consulted by the availability check below.
 */
public class LiteSdkSetting {

    @JsonField(name = "enable_in_app")
    private boolean isEnabledInApp;

    // The lite SDK is always reported as unavailable, regardless of the setting
    public final boolean isLiteSdkAvailable() {
        return false;
    }

}
