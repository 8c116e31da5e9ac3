/*
 * One source of menus: a stored menu id and menu trees keyed by language and menu tag, with reads
 * delivered through callbacks.
 */
package co.lorbemex.android.clean.data.menu;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.entity.menu.MenuRoot;

public interface MenuDataSource {

    int getMenuId();

    void saveMenuId(int menuId);

    void saveMenu(String language, MenuRoot menuRoot, String menuTag);

    void getMenu(String language, String menuTag, DataCallback<MenuRoot> callback);

}
