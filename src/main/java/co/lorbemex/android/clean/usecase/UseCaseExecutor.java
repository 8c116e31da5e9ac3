package co.lorbemex.android.clean.usecase;

/**
 * execute runs a task. notifyResponse and notifyError deliver a success value or an error to a
 * listener.
 */
public interface UseCaseExecutor {

    void execute(Runnable task);

    <V extends UseCase.ResponseValue> void notifyResponse(V value,
                                          UseCase.UseCaseCallback<V> listener);

    <V extends UseCase.ResponseValue> void notifyError(
            UseCase.UseCaseCallback<V> listener);

}
