/*
 * Top of the menu data: the root menus plus the dap flag. getMenus returns a new empty array
 * instead of null when menus is missing.
 */
package co.lorbemex.android.clean.entity.menu;

import co.lorbemex.android.libs.json.JsonField;

public class MenuRoot {

    @JsonField(name = "menus")
    private Menu[] menus;

    @JsonField(name = "dap")
    public boolean isDirectAccess;

    public MenuRoot() {
    }

    public MenuRoot(Menu[] menus, boolean isDirectAccess) {
        this.menus = menus;
        this.isDirectAccess = isDirectAccess;
    }

    public final Menu[] getMenus() {
        return this.menus == null ? new Menu[0] : menus;
    }

}
