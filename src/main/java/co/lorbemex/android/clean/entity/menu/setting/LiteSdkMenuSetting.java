/*
 * Maps a menu's lite SDK settings from their JSON keys: a private key, a hidden flag, a redirect
 * contact option and a nested support page setting.
 */
package co.lorbemex.android.clean.entity.menu.setting;

import co.lorbemex.android.clean.entity.menu.MenuContactOption;
import co.lorbemex.android.libs.json.JsonField;

/**
 * Contains the lite SDK settings of a menu.
 */
public class LiteSdkMenuSetting {

    @JsonField(name = "key")
    private String key;

    @JsonField(name = "hidden")
    public boolean isHidden;

    @JsonField(name = "redirect")
    public MenuContactOption redirect;

    @JsonField(name = "support_page")
    public SupportPageSetting supportPageSetting;

}
