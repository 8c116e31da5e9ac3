/*
 * Holds either a value or an error: each constructor sets one and leaves the other null. Check
 * getError first, because a null result can also be a real value.
 */
package com.jalvibex.library.task;

/** The result of a background task: a value, or the error that ended it. */
public class AsyncTaskResult<T> {
    private final T result;
    private final Throwable error;

    public AsyncTaskResult(T result) {
        this.result = result;
        this.error = null;
    }

    public AsyncTaskResult(Throwable error) {
        this.result = null;
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }
}
