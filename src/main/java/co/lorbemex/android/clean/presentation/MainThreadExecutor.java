/*
 * Runs use case work and delivers callbacks on the main thread. Each of the three methods compares
 * the caller's looper with the main looper: on the main thread the work or callback runs at once,
 * before the method returns; on any other thread it is posted to a Handler bound to the main
 * looper and runs later, in queue order. So a caller on the main thread can get its result
 * synchronously, inside the call that started it.
 */
package co.lorbemex.android.clean.presentation;

import android.os.Handler;
import android.os.Looper;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseExecutor;

/**
 * Executes UseCase and schedules callback on the main thread.
 * Uses Handler under the hood.
 * Making sure callbacks are always called in the target thread
 */
public final class MainThreadExecutor implements UseCaseExecutor {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public <V extends UseCase.ResponseValue> void notifyResponse(final V response, final UseCase.UseCaseCallback<V> callback) {
        // Looper.myLooper() is null on a thread without a looper, which compares unequal and so
        // takes the posting path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onSuccess(response);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(response);
                }
            });
        }
    }

    @Override
    public <V extends UseCase.ResponseValue> void notifyError(final UseCase.UseCaseCallback<V> callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onError();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            });
        }
    }

    @Override
    public void execute(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }
    }
}
