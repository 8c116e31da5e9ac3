/*
 * Maps a support page's JSON settings: whether it is enabled, its URL and the contact option
 * attached to it.
 */
package co.lorbemex.android.clean.entity.menu.setting;

import co.lorbemex.android.clean.entity.menu.MenuContactOption;
import co.lorbemex.android.libs.json.JsonField;

public class SupportPageSetting {

    @JsonField(name = "enabled")
    public boolean isEnabled;

    @JsonField(name = "url")
    public String url;

    @JsonField(name = "contact")
    public MenuContactOption contact;
}
