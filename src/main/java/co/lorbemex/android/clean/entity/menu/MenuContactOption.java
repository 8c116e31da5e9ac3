/*
 * A contact option name and its data string. hasOption is false for a null or empty option, and
 * isPhoneOption matches only the exact, case-sensitive string phone.
 */
package co.lorbemex.android.clean.entity.menu;

import android.text.TextUtils;

import co.lorbemex.android.libs.json.JsonField;

public class MenuContactOption {

    @JsonField(name = "option")
    public String option;
    @JsonField(name = "data")
    public String data;

    public final boolean hasOption() {
        return !TextUtils.isEmpty(option);
    }

    public final boolean isPhoneOption() {
        return "phone".equals(option);
    }

}
