/*
 * Final step of a media upload, run after the file reaches the upload target. It posts a
 * PhotoRequest whose video path is the target's "key" field to the communication's videos
 * endpoint. The server's MediaUpload reply goes to the original callback via
 * SingleResponseCallback. The API client, communication type and id, and callback all come from
 * the MediaUploadCallback that created it.
 */
package co.lorbemex.android.api;

import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.request.PhotoRequest;
import co.lorbemex.android.response.UploadTargetResponse;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.model.MediaUpload;

final class VideoUploadCallback implements TaskCallback {
    final MediaUploadCallback outer;
    final UploadTargetResponse response;

    VideoUploadCallback(MediaUploadCallback outer, UploadTargetResponse response) {
        this.outer = outer;
        this.response = response;
    }

    @Override
    public void onTaskSuccess(Object object) {
        MediaUploadCallback outer = this.outer;
        UjetApiClient api = outer.api;

        String commType = outer.commType;
        int commId = outer.commId;
        // The key is read from the stored upload target rather than from the success object,
        // though UploadResponseListener passes the same field.
        String path = this.response.fields.get("key");

        TaskCallback callback = outer.callback;
        String str = "{commType}/{commId}/{mediaType}";

        PhotoRequest media = new PhotoRequest();
        PhotoRequest.PhotoUpload video = new PhotoRequest.PhotoUpload();
        video.path = path;

        media.video = video;
        HttpRequest request = new HttpRequest.RequestBuilder(api.baseUrl, str, HttpMethod.Post)
                .pathParam("commType", commType)
                .pathParam("commId", commId)
                .pathParam("mediaType", "videos")
                .jsonBody(api.payloadConverter.toJson(media))
                .build();
        api.requestClient.enqueue(request, MediaUpload.class, new SingleResponseCallback(api, callback));
    }

    @Override
    public void onTaskFailure() {
        // A failed upload to the target goes straight to the caller's callback without any server
        // request.
        this.outer.callback.onTaskFailure();
    }
}
