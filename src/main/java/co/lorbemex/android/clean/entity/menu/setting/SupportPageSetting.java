package co.lorbemex.android.clean.entity.menu.setting;

import co.lorbemex.android.clean.entity.menu.MenuContactOption;
import co.lorbemex.android.libs.json.c;

/**
 * Support page config inside the lite SDK menu settings, bound to the "support_page" key.
 */
public class SupportPageSetting {

    @c(a = "enabled")
    public boolean isEnabled;

    /**
     * Only meaningful when isEnabled is true; may be null otherwise.
     */
    @c(a = "url")
    public String url;

    @c(a = "contact")
    public MenuContactOption contact;
}
