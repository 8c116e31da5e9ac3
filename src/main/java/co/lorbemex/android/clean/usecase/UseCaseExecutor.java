package co.lorbemex.android.clean.usecase;

/**
 * post runs a task. execute and executeWithoutRequest deliver a success value or an error to a
 * listener.
 */
public interface UseCaseExecutor {

    void post(Runnable task);

    <V extends UseCase.ResponseValue> void execute(V value,
                                          UseCase.UseCaseCallback<V> listener);

    <V extends UseCase.ResponseValue> void executeWithoutRequest(
            UseCase.UseCaseCallback<V> listener);

}
