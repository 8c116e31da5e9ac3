/*
 * FAQ settings from JSON. isAvailable needs both the enabled flag and a url that TextUtils.isEmpty
 * rejects neither as null nor as empty, so enabled with a null url reports false.
 */
package co.lorbemex.android.clean.entity.company;

import android.text.TextUtils;

import co.lorbemex.android.libs.json.JsonField;

public class FaqSetting {

    @JsonField(name = "enabled")
    private boolean isEnabled;

    @JsonField(name = "url")
    public String url;

    public final boolean isAvailable() {
        return isEnabled && !TextUtils.isEmpty(url);
    }

}
