/*
 * Serves menus from a local source backed by a remote source, and saves every remote result
 * locally. The fetchRemote flag decides whether loadMenuRoot goes to the server first: it starts
 * true, turns false after a successful remote fetch and is set back by clearMenus. Sub-menu
 * lookups try the saved tree first and fall back to the server when the id is absent or the local
 * read fails.
 */
package co.lorbemex.android.clean.data.menu;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.MenuRoot;

import java.lang.ref.WeakReference;

public class MenuRepository implements co.lorbemex.android.clean.domain.menu.MenuDataSource {

    private static WeakReference<MenuRepository> instance;

    /**
     * Kept per instance, so a repository rebuilt after its weak reference is cleared starts by
     * fetching remotely again.
     */
    boolean fetchRemote = true;

    final MenuDataSource localSource;
    private final MenuDataSource remoteSource;

    private MenuRepository(MenuDataSource localSource, MenuDataSource remoteSource) {
        this.localSource = localSource;
        this.remoteSource = remoteSource;
    }

    public static MenuRepository getInstance(MenuDataSource localSource, MenuDataSource remoteSource) {
        MenuRepository repository = instance != null ? instance.get() : null;
        if (repository == null) {
            repository = new MenuRepository(localSource, remoteSource);
            instance = new WeakReference<>(repository);
        }
        return repository;
    }

    /**
     * Searches depth-first, checking each menu before its children, and the first match wins.
     * Example: for menus [A id 1 with child B id 5, C id 5], searching for 5 checks A, then B, and
     * returns B before reaching C.
     */
    Menu findMenuById(Menu[] menuList, int menuId) {
        if (menuList == null || menuList.length == 0) return null;

        for (Menu menu : menuList) {
            if (menu.id == menuId) return menu;
            Menu returningMenu = findMenuById(menu.getChildrenOrEmpty(), menuId);
            if (returningMenu != null) return returningMenu;
        }

        return null;
    }

    @Override
    public void clearMenus() {
        // Deletes no saved menus; it only makes the next loadMenuRoot go to the server first.
        fetchRemote = true;
    }

    @Override
    public void saveMenuId(int menuId) {
        localSource.saveMenuId(menuId);
    }

    @Override
    public void loadSubMenus(final int menuId, final String language, final String menuTag, final DataCallback<Menu> callback) {
        localSource.getMenu(language, menuTag, new DataCallback<MenuRoot>() {
            @Override
            public void onSuccess(MenuRoot result) {
                Menu foundMenu = findMenuById(result.getMenus(), menuId);
                if (foundMenu != null) {
                    callback.onSuccess(foundMenu);
                    return;
                }
                // The remote tree is saved locally before MenuLookupCallback searches it.
                fetchRemoteMenu(language, menuTag, new MenuLookupCallback(MenuRepository.this, menuId, callback));
            }

            @Override
            public void onError() {
                fetchRemoteMenu(language, menuTag, new MenuLookupCallback(MenuRepository.this, menuId, callback));
            }
        });
    }

    @Override
    public void countMenus(DataCallback<Integer> callback) {
        int menuId = localSource.getMenuId();
        // Reports the saved menu id itself; zero means none is saved and gives onError.
        if (menuId == 0) {
            callback.onError();
            return;
        }

        callback.onSuccess(menuId);
    }

    @Override
    public void loadMenuRoot(final String language, final String menuTag, final DataCallback<MenuRoot> callback) {
        if (fetchRemote) {
            fetchRemoteMenu(language, menuTag, callback);
        } else {
            localSource.getMenu(language, menuTag, new DataCallback<MenuRoot>() {
                @Override
                public void onSuccess(MenuRoot result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onError() {
                    // A failed local read falls back to the server, whose result is then saved
                    // locally.
                    fetchRemoteMenu(language, menuTag, callback);
                }
            });
        }
    }

    @Override
    public void loadDirectMenuRoot(String language, String menuTag, final DataCallback<MenuRoot> callback) {
        // Never goes to the server, so a missing local tree ends in onError.
        localSource.getMenu(language, menuTag, new DataCallback<MenuRoot>() {
            @Override
            public void onError() {
                callback.onError();
            }

            @Override
            public void onSuccess(MenuRoot result) {
                callback.onSuccess(result);
            }
        });
    }

    @Override
    public void loadMenu(String language, String menuTag, DataCallback<Menu> callback) {
        // Needs a menu id saved earlier with saveMenuId; zero means none and gives onError without
        // any lookup.
        int menuId = localSource.getMenuId();
        if (menuId == 0) {
            callback.onError();
            return;
        }

        loadSubMenus(menuId, language, menuTag, callback);
    }

    void fetchRemoteMenu(final String language, final String menuTag, final DataCallback<MenuRoot> callback) {
        remoteSource.getMenu(language, menuTag, new DataCallback<MenuRoot>() {
            @Override
            public void onSuccess(MenuRoot result) {
                // The flag is cleared only on success, so after a remote error the next
                // loadMenuRoot tries the server again.
                fetchRemote = false;
                localSource.saveMenu(language, result, menuTag);
                callback.onSuccess(result);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }
}
