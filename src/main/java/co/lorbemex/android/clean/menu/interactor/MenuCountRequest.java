/*
 * Asks the menu data source how many menus it holds and relays the answer as MenuCountResult, or
 * relays its error; no request values are read.
 */
package co.lorbemex.android.clean.menu.interactor;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.domain.menu.MenuDataSource;

public final class MenuCountRequest extends UseCase {

    private final MenuDataSource menuDataSource;

    public MenuCountRequest(MenuDataSource menuDataSource) {
        this.menuDataSource = menuDataSource;
    }

    @Override
    public void executeUseCase(RequestValues requestValues) {
        menuDataSource.countMenus(new DataCallback<Integer>() {
            @Override
            public void onError() {
                callback.onError();
            }

            @Override
            public void onSuccess(Integer data) {
                // The Integer is unboxed into the int field, so a null count from the data source
                // would throw NullPointerException here rather than reach onError.
                callback.onSuccess(new MenuCountResult(data));
            }
        });
    }

    public static final class MenuCountResult implements ResponseValue {

        public final int count;

        public MenuCountResult(int count) {
            this.count = count;
        }
    }

    public static final class MenuCountParams implements RequestValues {
    }
}
