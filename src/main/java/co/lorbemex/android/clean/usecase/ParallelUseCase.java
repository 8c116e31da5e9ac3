/*
 * Runs two use cases through the shared UseCaseHandler and reports both outcomes in a single
 * callback. Each side records its result or failure in this object's fields and then checks
 * whether both sides are settled, so whichever side settles last makes the onResult call. A side
 * counts as settled when it holds a non-null result or its failure flag is set. A success carrying
 * null therefore does not settle its side.
 */
package co.lorbemex.android.clean.usecase;

public final class ParallelUseCase<
        R extends UseCase.ResponseValue,
        R2 extends UseCase.ResponseValue> {

    private final UseCaseHandler runner;

    public ParallelUseCase(UseCaseHandler runner) {
        this.runner = runner;
    }

    /**
     * The two flags mark which side reported onError.
     */
    public interface ParallelCallback<R, R2> {
        void onResult(
                R response, boolean primaryFailed,
                R2 response2, boolean secondaryFailed);
    }

    /**
     * Shared by both callbacks. execute does not reset these fields, so values left from an
     * earlier run on the same instance count toward the next one.
     */
    R primary;
    R2 secondary;

    boolean primaryFailed;
    boolean secondaryFailed;

    // The callback fires once each use case has either delivered a result or failed
    public <V extends UseCase.RequestValues, V2 extends UseCase.RequestValues>
    void execute(UseCase<V, R> useCase1,
                 V value1,
                 UseCase<V2, R2> useCase2,
                 V2 value2,
                 final ParallelCallback<R, R2> callback) {

        // Both use cases go through executeWithListener, so each outcome is delivered to these
        // callbacks through the handler's work executor.
        runner.executeWithListener(useCase1, value1, new UseCaseHandler.WorkerCallback<R>(
                new UseCase.UseCaseCallback<R>() {
                    @Override
                    public void onSuccess(R response) {
                        primary = response;

                        // Example: if the secondary has already failed, this success settles both
                        // sides and onResult(primary, false, null, true) fires.
                        boolean primaryResolved = primary != null || primaryFailed;
                        boolean secondaryResolved = secondary != null || secondaryFailed;

                        if (primaryResolved
                                && secondaryResolved) {
                            callback.onResult(primary, primaryFailed, secondary, secondaryFailed);
                        }
                    }

                    @Override
                    public void onError() {
                        primaryFailed = true;

                        boolean primaryResolved = primary != null || primaryFailed;
                        boolean secondaryResolved = secondary != null || secondaryFailed;

                        if (primaryResolved
                                && secondaryResolved) {
                            callback.onResult(primary, primaryFailed, secondary, secondaryFailed);
                        }
                    }
                }, runner));

        runner.executeWithListener(useCase2, value2, new UseCaseHandler.WorkerCallback<R2>(
                new UseCase.UseCaseCallback<R2>() {
                    @Override
                    public void onSuccess(R2 response) {
                        secondary = response;

                        boolean primaryResolved = primary != null || primaryFailed;
                        boolean secondaryResolved = secondary != null || secondaryFailed;

                        if (primaryResolved
                                && secondaryResolved) {
                            callback.onResult(primary, primaryFailed, secondary, secondaryFailed);
                        }
                    }

                    @Override
                    public void onError() {
                        secondaryFailed = true;

                        boolean primaryResolved = primary != null || primaryFailed;
                        boolean secondaryResolved = secondary != null || secondaryFailed;

                        if (primaryResolved
                                && secondaryResolved) {
                            callback.onResult(primary, primaryFailed, secondary, secondaryFailed);
                        }
                    }
                }, runner));

    }

}
