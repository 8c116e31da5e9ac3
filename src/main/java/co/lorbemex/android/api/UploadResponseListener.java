/*
 * Receives the raw response of a multipart upload to an upload target and reads the body as a
 * string for logging. On status 201 it reports success with the target's "key" form field, the
 * value later sent as the media path. Any other status or an IO failure reports failure.
 */
package co.lorbemex.android.api;

import co.lorbemex.android.network.HttpCallback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.HttpResponse;
import co.lorbemex.android.response.UploadTargetResponse;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.common.util.IoUtils2;
import co.lorbemex.android.libs.logging.Logger;

import java.io.IOException;

final class UploadResponseListener implements HttpCallback {
    final UjetApiClient api;
    final TaskCallback callback;
    final UploadTargetResponse uploadTarget;

    UploadResponseListener(UjetApiClient api, TaskCallback callback, UploadTargetResponse uploadTarget) {
        this.api = api;
        this.callback = callback;
        this.uploadTarget = uploadTarget;
    }

    @Override
    public void onResponse(HttpRequest request, HttpResponse response) {
        int statusCode = response.statusCode;
        // The body is read before the status check so that both the success and the error log
        // lines can include it.
        String responseBody = IoUtils2.readString(response.body);
        // Only 201 is success here; a 200 from the target falls into the error branch.
        if (response.statusCode == 201) {
            Logger.info("%s %s\n => [%d] %s", request.method, request.url, statusCode, responseBody);
            if (this.callback != null) {
                this.callback.onTaskSuccess(uploadTarget.fields.get("key"));
            }
        } else {
            Logger.error("%s %s\n => [%d] %s", request.method, request.url, statusCode, responseBody);
            if (this.callback != null) {
                this.callback.onTaskFailure();
            }
        }
    }

    @Override
    public void onFailure(HttpRequest request, IOException e) {
        // A transport failure gives the callback no details, only onTaskFailure.
        if (this.callback != null) {
            this.callback.onTaskFailure();
        }
    }
}
