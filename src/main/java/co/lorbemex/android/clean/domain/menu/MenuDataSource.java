/*
 * Declares the menu operations the use cases rely on: loading a menu root, a direct-access root, a
 * named menu or the submenus of an id, each answered through a DataCallback, plus clearing,
 * counting and recording a chosen menu id.
 */
package co.lorbemex.android.clean.domain.menu;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.MenuRoot;

public interface MenuDataSource {

    void loadMenuRoot(String locale, String menuName, DataCallback<MenuRoot> callback);

    void loadDirectMenuRoot(String locale, String menuName, DataCallback<MenuRoot> callback);

    void loadMenu(String languageCode, String menuName, DataCallback<Menu> callback);

    void loadSubMenus(int menuId, String locale, String languageCode, DataCallback<Menu> callback);

    void clearMenus();

    void countMenus(DataCallback<Integer> callback);

    void saveMenuId(int menuId);
}
