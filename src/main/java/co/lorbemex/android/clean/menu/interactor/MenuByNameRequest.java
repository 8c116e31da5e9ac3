/*
 * Loads a single menu by name in the current language. The language presenter is started first,
 * and its value is passed to loadMenu as the language code together with the requested name. The
 * data source's success or error is then relayed to the use case callback, with the menu wrapped
 * in MenuByNameResult and left unfiltered.
 */
package co.lorbemex.android.clean.menu.interactor;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.language.LanguagePresenter;
import co.lorbemex.android.clean.domain.menu.MenuDataSource;
import co.lorbemex.android.clean.entity.menu.Menu;

public final class MenuByNameRequest extends UseCase {

    final MenuDataSource menuDataSource;
    private final LanguagePresenter languageRepository;

    public MenuByNameRequest(MenuDataSource menuDataSource, LanguagePresenter languageRepository) {
        this.menuDataSource = menuDataSource;
        this.languageRepository = languageRepository;
    }

    @Override
    public void executeUseCase(RequestValues requestValues) {
        MenuByNameParams params = (MenuByNameParams) requestValues;
        // Nothing reaches the data source until start delivers a language, so a presenter that
        // never answers leaves this request pending.
        languageRepository.start(language -> {
            menuDataSource.loadMenu(language, params.name, new DataCallback<Menu>() {
                @Override
                public void onError() {
                    callback.onError();
                }

                @Override
                public void onSuccess(Menu menu) {
                    callback.onSuccess(new MenuByNameResult(menu));
                }
            });
        });
    }

    public static final class MenuByNameResult implements ResponseValue {

        public final Menu menu;

        public MenuByNameResult(Menu menu) {
            this.menu = menu;
        }
    }

    public static final class MenuByNameParams implements RequestValues {

        final String name;

        public MenuByNameParams(String name) {
            this.name = name;
        }
    }
}
