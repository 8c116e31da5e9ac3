/*
 * Use-case callback that ignores both outcomes; UseCaseHandler.execute installs it when no
 * listener is given.
 */
package co.lorbemex.android.clean.usecase;

public final class NoOpListener<R>
        implements UseCase.UseCaseCallback<R> {

    @Override
    public void onSuccess(R response) {

    }

    @Override
    public void onError() {

    }

}
