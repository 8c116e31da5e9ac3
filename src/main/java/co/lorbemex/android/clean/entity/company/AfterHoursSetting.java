/*
 * Carries the enable_in_app flag as a public primitive boolean, which is false until set.
 */
package co.lorbemex.android.clean.entity.company;

import co.lorbemex.android.libs.json.JsonField;

public class AfterHoursSetting {

    @JsonField(name = "enable_in_app")
    public boolean isEnabled;

}
