/*
 * Records the selected menu id in the data source and reports success as soon as saveMenuId
 * returns; there is no error path.
 */
package co.lorbemex.android.clean.menu.interactor;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.domain.menu.MenuDataSource;

public final class MenuSelectRequest extends UseCase {

    private final MenuDataSource menuDataSource;

    public MenuSelectRequest(MenuDataSource menuDataSource) {
        this.menuDataSource = menuDataSource;
    }

    @Override
    public void executeUseCase(RequestValues requestValues) {
        MenuSelectParams params = (MenuSelectParams) requestValues;
        menuDataSource.saveMenuId(params.menuId);
        callback.onSuccess(new MenuSelectResult());
    }

    public static final class MenuSelectResult implements ResponseValue {
    }

    public static final class MenuSelectParams implements RequestValues {

        final int menuId;

        public MenuSelectParams(int menuId) {
            this.menuId = menuId;
        }
    }
}
