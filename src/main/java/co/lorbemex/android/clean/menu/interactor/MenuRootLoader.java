/*
 * Loads the top-level menu tree for the current language and filters it before handing it back.
 * executeUseCase resolves the language, optionally clears the stored menus, then picks either the
 * direct or the normal root load. Both loads report into the shared rootCallback field, which
 * builds a filter from the request's depth flags and relays the result.
 */
package co.lorbemex.android.clean.menu.interactor;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.language.LanguagePresenter;
import co.lorbemex.android.clean.domain.menu.MenuDataSource;
import co.lorbemex.android.clean.menu.filter.MenuFilter;
import co.lorbemex.android.clean.menu.filter.MenuFilters;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.MenuRoot;

public final class MenuRootLoader extends UseCase {

    private final LanguagePresenter languageRepository;
    final MenuDataSource menuDataSource;

    public MenuRootLoader(MenuDataSource menuDataSource, LanguagePresenter languageRepository) {
        this.menuDataSource = menuDataSource;
        this.languageRepository = languageRepository;
    }

    @Override
    public void executeUseCase(RequestValues requestValues) {
        MenuRequest request = (MenuRequest) requestValues;
        languageRepository.start(language -> {
            // The clear runs inside the language callback, so it happens only once a language is
            // known and always before the load is issued.
            if (request.clearBeforeLoad) {
                menuDataSource.clearMenus();
            }
            if (request.directAccess) {
                menuDataSource.loadDirectMenuRoot(language, request.menuName, rootCallback);
            } else {
                menuDataSource.loadMenuRoot(language, request.menuName, rootCallback);
            }
        });
    }

    /**
     * Created once per loader and reused by every execution; the request it reads is a member, not
     * the local in executeUseCase, and the callback and request are read when data arrives.
     */
    DataCallback<MenuRoot> rootCallback = new DataCallback<MenuRoot>() {
        @Override
        public void onError() {
            callback.onError();
        }

        @Override
        public void onSuccess(MenuRoot data) {
            MenuFilter filter = MenuFilters.createFilter(((MenuRequest) request).depth);
            Menu[] menus;
            // The branch follows the loaded root's isDirectAccess flag, not the request's. For
            // direct access, the top-level array is returned unfiltered and only the first menu's
            // children are filtered in place, so this branch needs at least one top-level menu.
            if (data.isDirectAccess) {
                Menu menu = data.getMenus()[0];
                menu.children = filter.filter(menu.getChildrenOrEmpty());
                menus = data.getMenus();
            } else {
                menus = filter.filter(data.getMenus());
            }
            callback.onSuccess(new MenuRootResult(menus, data.isDirectAccess));
        }
    };

    public static final class MenuRootResult implements ResponseValue {

        public final Menu[] menus;
        public final boolean directAccess;

        public MenuRootResult(Menu[] menus, boolean directAccess) {
            this.menus = menus;
            this.directAccess = directAccess;
        }
    }

    public static final class MenuRequest implements RequestValues {

        final boolean clearBeforeLoad;
        final String menuName;
        final int depth;
        final boolean directAccess;

        public MenuRequest(boolean clearBeforeLoad, String menuName, boolean directAccess) {
            this.clearBeforeLoad = clearBeforeLoad;
            this.menuName = menuName;
            // hidden-menu filter flag
            this.depth = 2;
            this.directAccess = directAccess;
        }

        /**
         * forMenu loads without clearing and with directAccess set; forDirectAccess clears first
         * and uses the normal root load.
         */
        public static MenuRequest forMenu(String menuName) {
            return new MenuRequest(false, menuName, true);
        }

        public static MenuRequest forDirectAccess(String menuName) {
            return new MenuRequest(true, menuName, false);
        }
    }
}
