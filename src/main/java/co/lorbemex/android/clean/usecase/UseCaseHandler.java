/*
 * Schedules use cases on a background or a main-thread UseCaseExecutor and routes their outcomes
 * to listeners. Each execute variant first stores the request and a wrapping callback on the use
 * case itself, then posts a task that calls useCase.execute. The wrapper passes the outcome to the
 * executor's notify methods, which deliver it to the caller's listener.
 */
package co.lorbemex.android.clean.usecase;

import co.lorbemex.android.clean.presentation.BackgroundExecutor;
import co.lorbemex.android.clean.presentation.MainThreadExecutor;

public final class UseCaseHandler {

    /**
     * Created on the first getInstance call and reused afterwards, with a BackgroundExecutor for
     * work and a MainThreadExecutor for the UI.
     */
    private static UseCaseHandler instance = null;

    final UseCaseExecutor workExecutor;
    final UseCaseExecutor uiExecutor;

    private UseCaseHandler(UseCaseExecutor workExecutor, UseCaseExecutor uiExecutor) {
        this.workExecutor = workExecutor;
        this.uiExecutor = uiExecutor;
    }

    /**
     * Implements the raw callback type so the use case can report any value. onSuccess casts that
     * value to V, and under erasure the cast is not checked at runtime.
     */
    static final class WorkerCallback<V extends UseCase.ResponseValue>
            implements UseCase.UseCaseCallback {

        private final UseCase.UseCaseCallback<V> listener;
        private final UseCaseHandler runner;

        public WorkerCallback(UseCase.UseCaseCallback<V> listener, UseCaseHandler runner) {
            this.listener = listener;
            this.runner = runner;
        }

        @Override
        public void onSuccess(Object response) {
            runner.workExecutor.notifyResponse((V) response, listener);
        }

        @Override
        public void onError() {
            runner.workExecutor.notifyError(listener);
        }

    }

    /**
     * Same relay as WorkerCallback, but through the UI executor; executeOnMain installs it.
     */
    static final class MainThreadCallback<V extends UseCase.ResponseValue>
            implements UseCase.UseCaseCallback {

        private final UseCase.UseCaseCallback<V> listener;
        private final UseCaseHandler runner;

        public MainThreadCallback(UseCase.UseCaseCallback<V> listener,
                                  UseCaseHandler runner) {
            this.listener = listener;
            this.runner = runner;
        }

        @Override
        public void onSuccess(Object response) {
            runner.uiExecutor.notifyResponse((V) response, listener);
        }

        @Override
        public void onError() {
            runner.uiExecutor.notifyError(listener);
        }
    }

    public static UseCaseHandler getInstance() {
        if (instance == null) {
            instance = new UseCaseHandler(new BackgroundExecutor(), new MainThreadExecutor());
        }
        return instance;
    }

    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue>
    void execute(final UseCase<T ,R> useCase,
                 T requestValues) {
        // request and callback are fields on the use case. They must be set before posting because
        // the task reads them. Handing the same instance over again before it runs overwrites
        // both.
        useCase.request = requestValues;
        // Because of NoOpListener, the caller gets no notice of success or failure from this
        // overload.
        useCase.callback = new WorkerCallback<R>(new NoOpListener<R>(), this);
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                useCase.execute();
            }
        });
    }

    /**
     * Only forwards to executeWithListener, so both names give the same scheduling and delivery.
     */
    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue>
    void execute(UseCase<T, R> useCase, T requestValues, UseCase.UseCaseCallback<R> listener) {
        executeWithListener(useCase, requestValues, listener);
    }

    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue>
    void executeWithListener(final UseCase<T ,R> useCase,
                             T requestValues,
                             UseCase.UseCaseCallback<R> listener) {

        useCase.request = requestValues;
        // The listener is wrapped rather than set directly, so delivery always passes through the
        // work executor's notifyResponse or notifyError.
        useCase.callback = new WorkerCallback<R>(listener, this);

        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                useCase.execute();
            }
        });
    }

    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue>
    void executeOnMain(final UseCase<T ,R> useCase,
                       T requestValues,
                       final UseCase.UseCaseCallback<R> listener) {
        useCase.request = requestValues;
        useCase.callback = new MainThreadCallback<R>(listener, this);

        // Unlike the other variants, the use case itself runs on the UI executor, not only its
        // result delivery.
        uiExecutor.execute(new Runnable() {
            @Override
            public void run() {
                useCase.execute();
            }
        });
    }

}
