/*
 * Adapts an HTTP callback that receives an array of media uploads to a task callback. Status 200
 * passes the body on as success, and any other status or a transport error reports failure.
 */
package co.lorbemex.android.api;

import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.model.MediaUpload;

public final class ArrayResponseCallback implements Callback<MediaUpload[]> {
    final UjetApiClient api;
    final TaskCallback callback;

    public ArrayResponseCallback(UjetApiClient api, TaskCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpRequest request, Result2<MediaUpload[]> response) {
        // A null task callback turns both paths into no-ops, so callers may pass no listener.
        if (callback != null) {
            if (response.code == 200) {
                callback.onTaskSuccess(response.body);
            } else {
                callback.onTaskFailure();
            }
        }
    }

    @Override
    public void onError(HttpRequest request, Throwable cause) {
        if (callback != null) {
            callback.onTaskFailure();
        }
    }
}
