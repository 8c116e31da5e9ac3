/*
 * Finds where a menu id sits inside a named menu root and builds a breadcrumb title for it. After
 * the language is resolved, loadMenuRoot fetches the tree and findMenuPath searches it for the id,
 * returning the chain from the match up to its top-level ancestor. The names of that chain are
 * reversed to run top-down and joined with " / ". A missing id or an empty root is reported
 * through onError.
 */
package co.lorbemex.android.clean.menu.interactor;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.language.LanguagePresenter;
import co.lorbemex.android.clean.domain.menu.MenuDataSource;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.MenuRoot;
import co.lorbemex.android.common.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public final class MenuPathRequest extends UseCase {

    final MenuDataSource menuDataSource;
    private final LanguagePresenter languageRepository;

    public MenuPathRequest(MenuDataSource menuDataSource, LanguagePresenter languageRepository) {
        this.menuDataSource = menuDataSource;
        this.languageRepository = languageRepository;
    }

    @Override
    public void executeUseCase(RequestValues requestValues) {
        MenuPathParams params = (MenuPathParams) requestValues;
        languageRepository.start(language -> {
            menuDataSource.loadMenuRoot(language, params.name, new DataCallback<MenuRoot>() {
                @Override
                public void onError() {
                    callback.onError();
                }

                @Override
                public void onSuccess(MenuRoot menuRoot) {
                    List<Menu> menuPaths = findMenuPath(menuRoot.getMenus(), params.menuId);
                    if (menuPaths == null || menuPaths.size() == 0) {
                        callback.onError();
                    } else {
                        List<String> menuNames = new ArrayList<>();
                        // The chain arrives match-first, so walking it backwards gives top-down
                        // order; with A containing B containing C and the id of C, the list is [C,
                        // B, A] and the title is A / B / C.
                        for (int i = menuPaths.size() - 1; i >= 0; --i) {
                            menuNames.add(menuPaths.get(i).name);
                        }

                        String title = StringUtils2.join(menuNames, " / ");
                        // The menus array keeps the match-first order, unlike the title.
                        Menu[] menus = menuPaths.toArray(new Menu[menuPaths.size()]);
                        callback.onSuccess(new MenuPathResult(menus, title));
                    }
                }
            });
        });
    }

    /**
     * Returns null, not an empty list, when nothing matches, including for null or empty input.
     * Each menu's whole subtree is searched before its next sibling, so with duplicate ids the
     * first one found in that order wins. Every level of the recursion appends its own menu as it
     * returns, which is why the list grows from the match toward the root.
     */
    final List<Menu> findMenuPath(Menu[] menus, int menuId) {
        if (menus == null || menus.length == 0) {
            return null;
        }

        for (Menu menu : menus) {
            if (menu.id == menuId) {
                List<Menu> found = new ArrayList<>();
                found.add(menu);
                return found;
            }

            List<Menu> foundPaths = findMenuPath(menu.getChildrenOrEmpty(), menuId);
            if (foundPaths != null) {
                foundPaths.add(menu);
                return foundPaths;
            }
        }
        return null;
    }

    public static final class MenuPathResult implements ResponseValue {

        private final Menu[] menus;
        public final String title;

        public MenuPathResult(Menu[] menus, String title) {
            this.menus = menus;
            this.title = title;
        }
    }

    public static final class MenuPathParams implements RequestValues {

        final int menuId;
        final String name;

        public MenuPathParams(int menuId, String name) {
            this.menuId = menuId;
            this.name = name;
        }
    }
}
