/*
 * Handles the upload-target reply for a media file tied to a communication type and id. On success
 * it uploads the media as a multipart attachment to the target, and VideoUploadCallback then
 * registers the uploaded key with the server. Failure goes straight to the caller's callback.
 */
package co.lorbemex.android.api;

import co.lorbemex.android.network.MultipartPart;
import co.lorbemex.android.response.UploadTargetResponse;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.model.Media;

public final class MediaUploadCallback implements TaskCallback {
    final UjetApiClient api;
    final Media media;
    final String commType;
    final int commId;
    final TaskCallback callback;

    public MediaUploadCallback(UjetApiClient api, Media media, String commType, int commId, TaskCallback callback) {
        this.api = api;
        this.media = media;
        this.commType = commType;
        this.commId = commId;
        this.callback = callback;
    }

    @Override
    public void onTaskSuccess(Object object) {
        UploadTargetResponse uploadTargetResponse = (UploadTargetResponse) object;

        // This local shadows the callback field; VideoUploadCallback reaches the field through its
        // reference to this object.
        VideoUploadCallback callback = new VideoUploadCallback(this, uploadTargetResponse);
        UjetApiClient.uploadToTarget(this.api, uploadTargetResponse, MultipartPart.fromAttachment(this.media), callback);
    }

    @Override
    public void onTaskFailure() {
        // There is no null check here, so a callback is required.
        this.callback.onTaskFailure();
    }
}
