package co.lorbemex.android.clean.usecase;

/**
 * UseCaseHandler sets request and callback before execute runs. executeUseCase must report its
 * outcome through callback.
 */
public abstract class UseCase<Q extends UseCase.RequestValues, P extends UseCase.ResponseValue> {

    public Q request;
    public UseCase.UseCaseCallback<P> callback;

    /**
     * Package-private, so only the handler can start a use case.
     */
    final void execute() {
        executeUseCase(request);
    }

    protected abstract void executeUseCase(Q request);

    public interface RequestValues {}

    public interface ResponseValue {}

    public interface UseCaseCallback<R> {

        void onSuccess(R response);

        void onError();

    }

}
