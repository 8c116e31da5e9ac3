package co.lorbemex.android.clean.presentation;

import android.os.Handler;
import android.os.Looper;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseExecutor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executes UseCase in the background thread and schedules callbacks on the main thread.
 * Uses ThreadPoolExecutor under the hood.
 * Making sure that UseCase is executed in the background thread and callbacks are always called on the main thread.
 */
public final class BackgroundExecutor implements UseCaseExecutor {

    private final ThreadPoolExecutor executor;
    /**
     * Callbacks are always posted, even from the main thread, so they never run inside the
     * caller's stack.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BackgroundExecutor() {
        // Two core threads, up to four, idle extras stop after 30 seconds; the queue holds two
        // tasks. With four busy threads and two queued, a seventh task is rejected by the default
        // policy with RejectedExecutionException.
        this(new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2)));
    }

    private BackgroundExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Override
    public <V extends UseCase.ResponseValue> void notifyResponse(final V response, final UseCase.UseCaseCallback<V> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public <V extends UseCase.ResponseValue> void notifyError(final UseCase.UseCaseCallback<V> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError();
            }
        });
    }

    @Override
    public void execute(Runnable runnable) {
        // May throw when the pool and queue are full; see the constructor limits.
        executor.execute(runnable);
    }
}
