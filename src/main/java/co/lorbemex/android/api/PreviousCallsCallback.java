/*
 * Handles the list of in-progress calls fetched after call creation fails because one is already
 * running. It marks each listed call Failed on the server, gathers the update results through
 * CallResultsCallback, and then reports to the task callback, which createCall uses to retry. A
 * non-200 status or a transport error reports failure instead.
 */
package co.lorbemex.android.api;

import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.common.ResultCollector;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.enums.CallEndReason;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.model.Call2;

final class PreviousCallsCallback implements Callback<Call2[]> {
    final UjetApiClient api;
    final TaskCallback callback;

    PreviousCallsCallback(UjetApiClient api, TaskCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpRequest request, Result2<Call2[]> response) {
        if (response.code == 200) {
            UjetApiClient api = this.api;

            Call2[] body = response.body;
            TaskCallback<Call2[]> callback = this.callback;

            // With a null or empty body there is nothing to close, so success is reported at once
            // with an empty array and no update requests are sent.
            if (body == null || body.length == 0) {
                callback.onTaskSuccess(new Call2[0]);
                return;
            }

            ResultCollector callResultsCallback = new CallResultsCallback(api, Call2.class, body.length, callback);
            for (Call2 call2 : body) {
                // Each call takes its own callback slot from the collector before its update
                // request is queued.
                TaskCallback next = callResultsCallback.asCallback();

                CallState fromValue = CallState.fromValue(call2.status);
                CallEndReason endReason = null;
                String message = null;
                // Waiting calls get an end reason, EndUserCanceled if scheduled and otherwise
                // EndUserAbandoned, plus a message; other states send null for both.
                if (fromValue.isWaiting()) {
                    endReason = CallState.fromValue(call2.status).isScheduled() ? CallEndReason.EndUserCanceled : CallEndReason.EndUserAbandoned;
                    message = "Previous call doesn't exist in Android SDK";
                }
                api.updateCallStatus(call2.getId(), CallState.Failed, endReason, message, next);
            }
        } else {
            callback.onTaskFailure();
        }
    }

    @Override
    public void onError(HttpRequest request, Throwable cause) {
        callback.onTaskFailure();
    }
}
