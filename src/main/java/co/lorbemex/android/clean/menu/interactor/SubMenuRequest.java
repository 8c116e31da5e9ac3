/*
 * Loads the children of one menu id and filters them. Once the language presenter delivers a
 * value, loadSubMenus receives the id, that value as the locale, and the caller's language code.
 * On success, the menu's children are replaced in place by the filtered array and the menu is
 * relayed in SubMenuResult; errors pass through unchanged.
 */
package co.lorbemex.android.clean.menu.interactor;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.language.LanguagePresenter;
import co.lorbemex.android.clean.domain.menu.MenuDataSource;
import co.lorbemex.android.clean.menu.filter.MenuFilter;
import co.lorbemex.android.clean.menu.filter.MenuFilters;
import co.lorbemex.android.clean.entity.menu.Menu;

public final class SubMenuRequest extends UseCase {

    final MenuDataSource menuDataSource;
    private final LanguagePresenter languageRepository;

    public SubMenuRequest(MenuDataSource menuDataSource, LanguagePresenter languageRepository) {
        this.menuDataSource = menuDataSource;
        this.languageRepository = languageRepository;
    }

    @Override
    public void executeUseCase(RequestValues requestValues) {
        SubMenuParams params = (SubMenuParams) requestValues;
        languageRepository.start(language -> {
            menuDataSource.loadSubMenus(params.menuId, language, params.languageCode, new DataCallback<Menu>() {
                @Override
                public void onError() {
                    callback.onError();
                }

                @Override
                public void onSuccess(Menu menu) {
                    MenuFilter filter = MenuFilters.createFilter(params.depth);
                    // Only the children are filtered, so the returned menu itself is kept even if
                    // it is hidden or unnamed. With depth 2 its children go through
                    // HiddenMenuFilter, which returns an empty array rather than null when none
                    // survive.
                    menu.children = filter.filter(menu.getChildrenOrEmpty());
                    callback.onSuccess(new SubMenuResult(menu));
                }
            });
        });
    }

    public static final class SubMenuResult implements ResponseValue {

        public final Menu menu;

        public SubMenuResult(Menu menu) {
            this.menu = menu;
        }
    }

    public static final class SubMenuParams implements RequestValues {

        final int menuId;
        final String languageCode;
        final int depth;

        public SubMenuParams(int menuId, String languageCode) {
            this.menuId = menuId;
            this.languageCode = languageCode;
            // hidden-menu filter flag
            this.depth = 2;
        }
    }
}
