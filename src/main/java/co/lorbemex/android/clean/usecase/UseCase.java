package co.lorbemex.android.clean.usecase;

/**
 * UseCaseHandler sets request and listener before execute runs. onExecute must report its outcome
 * through listener.
 */
public abstract class UseCase<Q extends UseCase.RequestValues, P extends UseCase.ResponseValue> {

    public Q request;
    public UseCase.UseCaseCallback<P> listener;

    /**
     * Package-private, so only the handler can start a use case.
     */
    final void execute() {
        onExecute(request);
    }

    protected abstract void onExecute(Q request);

    public interface RequestValues {}

    public interface ResponseValue {}

    public interface UseCaseCallback<R> {

        void onSuccess(R response);

        void onError();

    }

}
