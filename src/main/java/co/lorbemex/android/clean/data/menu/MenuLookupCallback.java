/*
 * Receives a whole menu tree and passes on just the menu with the wanted id, found through
 * MenuRepository.findMenuById. Errors pass straight through, and an id that is missing from the
 * tree also becomes onError.
 */
package co.lorbemex.android.clean.data.menu;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.MenuRoot;

final class MenuLookupCallback implements DataCallback<MenuRoot> {

    private final int menuId;
    private final DataCallback<Menu> callback;
    private final MenuRepository repository;

    MenuLookupCallback(MenuRepository repository, int menuId, DataCallback<Menu> callback) {
        this.repository = repository;
        this.menuId = menuId;
        this.callback = callback;
    }

    @Override
    public void onError() {
        callback.onError();
    }

    @Override
    public void onSuccess(MenuRoot result) {
        // The search covers nested children too, not only the top-level menus.
        Menu foundMenu = repository.findMenuById(result.getMenus(), menuId);
        if (foundMenu != null) {
            callback.onSuccess(foundMenu);
        } else {
            callback.onError();
        }
    }

}
