package co.lorbemex.android.clean.entity.menu.setting;

import co.lorbemex.android.clean.entity.menu.MenuContactOption;
import co.lorbemex.android.libs.json.c;

/**
 * Contains the lite SDK settings of a menu.
 */
public class LiteSdkMenuSetting {

    @c(a = "key")
    private String key;

    @c(a = "hidden")
    public boolean isHidden;

    /**
     * Contact option used in place of this menu; null when the payload has no "redirect".
     */
    @c(a = "redirect")
    public MenuContactOption redirect;

    @c(a = "support_page")
    public SupportPageSetting supportPageSetting;

}
