/*
 * Failure carries no cause, so callers can react to it but cannot tell why.
 */
package co.lorbemex.android.common;

/**
 * Outcome of an asynchronous task: its result, or a failure without a cause.
 *
 * @param <T> result type
 */
public interface TaskCallback<T> {

    void onTaskSuccess(T result);

    void onTaskFailure();
}
