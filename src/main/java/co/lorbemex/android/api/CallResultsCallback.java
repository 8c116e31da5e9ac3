/*
 * Extends ResultCollector, sized by the number of calls expected, and forwards its final outcome,
 * either success with the Call2 array or failure, to the wrapped task callback.
 */
package co.lorbemex.android.api;

import co.lorbemex.android.common.ResultCollector;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.model.Call2;

final class CallResultsCallback extends ResultCollector<Call2> {
    final UjetApiClient api;
    final TaskCallback callback;

    CallResultsCallback(UjetApiClient api, Class<Call2> klass, int size, TaskCallback callback) {
        super(klass, size);
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onTaskFailure() {
        // The wrapped callback is not null-checked here, so one must be supplied.
        callback.onTaskFailure();
    }

    @Override
    public void onTaskSuccess(Call2[] calls) {
        callback.onTaskSuccess(calls);
    }
}
