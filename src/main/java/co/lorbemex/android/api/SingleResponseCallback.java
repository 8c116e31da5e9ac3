/*
 * Passes a single MediaUpload body to the task callback on status 200, and reports failure on any
 * other status or a transport error.
 */
package co.lorbemex.android.api;

import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.model.MediaUpload;

final class SingleResponseCallback implements Callback<MediaUpload> {
    final UjetApiClient api;
    final TaskCallback callback;

    SingleResponseCallback(UjetApiClient api, TaskCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpRequest request, Result2<MediaUpload> response) {
        // Only 200 counts as success. Unlike ArrayResponseCallback, the callback is not
        // null-checked, so it must be non-null.
        if (response.code == 200) {
            callback.onTaskSuccess(response.body);
        } else {
            callback.onTaskFailure();
        }
    }

    @Override
    public void onError(HttpRequest request, Throwable cause) {
        callback.onTaskFailure();
    }
}
