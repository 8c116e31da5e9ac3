/*
 * Carries one enabled flag from the JSON key enabled. It is a primitive, so it is false until set.
 */
package co.lorbemex.android.clean.entity.company;

import co.lorbemex.android.libs.json.JsonField;

public final class ActionOnlyCallSetting {

    @JsonField(name = "enabled")
    private boolean enabled;

}
