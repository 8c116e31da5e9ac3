/*
 * Second step of an upload. When the request for an upload target succeeds, it sends the stored
 * media as a multipart attachment to that target and passes the original callback through. A
 * failure of the first step is forwarded directly.
 */
package co.lorbemex.android.api;

import co.lorbemex.android.network.MultipartPart;
import co.lorbemex.android.response.UploadTargetResponse;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.model.Media;

public final class CallUploadCallback implements TaskCallback {
    final UjetApiClient api;
    final Media media;
    final TaskCallback callback;

    public CallUploadCallback(UjetApiClient api, Media media, TaskCallback callback) {
        this.api = api;
        this.media = media;
        this.callback = callback;
    }

    @Override
    public void onTaskSuccess(Object object) {
        // The cast assumes the preceding step delivers an UploadTargetResponse; any other type
        // throws ClassCastException.
        UploadTargetResponse uploadTargetResponse = (UploadTargetResponse) object;
        UjetApiClient.uploadToTarget(this.api, uploadTargetResponse, MultipartPart.fromAttachment(this.media), this.callback);
    }

    @Override
    public void onTaskFailure() {
        if (callback != null) {
            callback.onTaskFailure();
        }
    }
}
