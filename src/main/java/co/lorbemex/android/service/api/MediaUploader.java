/*
 * Uploads a session's stored media of one type and reports to an optional listener. uploadMedia
 * gathers pending and failed items from the repository and marks them uploading. Videos then go up
 * one by one, each with its own repository update and finish report. Photos and screenshots are
 * uploaded singly to get storage paths, and those paths are then sent together in one photo
 * request whose response settles every item. onUploadStarted is called after the uploads have been
 * started.
 */
package co.lorbemex.android.service.api;

import co.lorbemex.android.api.ArrayResponseCallback;
import co.lorbemex.android.api.CallUploadCallback;
import co.lorbemex.android.api.MediaUploadCallback;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.request.PhotoRequest;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.data.model.MediaUpload;
import co.lorbemex.android.data.model.Session;
import co.lorbemex.android.data.prefs.UploadRepository;
import co.lorbemex.android.libs.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediaUploader {

    final UjetApiClient api;
    final UploadRepository repository;
    /**
     * May be null; every report checks it before calling.
     */
    public UploadListener listener;

    public interface UploadListener {
        /**
         * Receives every item picked for a run.
         */
        void onUploadStarted(final Media[] media);

        /**
         * Called once per photo or screenshot run, but once per item for videos.
         */
        void onUploadFinished(final Media[] succeeded, final Media[] failed);
    }

    public MediaUploader(UjetApiClient api, UploadRepository repository) {
        this.api = api;
        this.repository = repository;
    }

    private void uploadPhotos(final Session session, final String photoType, final List<Media> media) {
        // Counts single uploads still outstanding. Each callback, success or failure, lowers it,
        // and only the one that reaches zero sends the combined request.
        final AtomicInteger remaining = new AtomicInteger(media.size());
        // The single uploads report on the worker pool's threads, so the map takes concurrent puts.
        final Map<String, Media> mediaByPath = new ConcurrentHashMap<>();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int left = remaining.decrementAndGet();
                // Example: with three photos the first two callbacks see 2 and 1 and return; the
                // third sees 0 and goes on. With an empty list no callback runs, so nothing is
                // sent and onUploadFinished is never called.
                if (left > 0) {
                    return;
                }

                // All single uploads are done, send one photo message with the uploaded paths
                final UjetApiClient apiClient = api;
                final String resourcePath = session.getResourcePath();
                final int id = session.getId();
                // Only items whose single upload succeeded have a path here.
                final Set<String> paths = mediaByPath.keySet();
                final TaskCallback<MediaUpload[]> callback = new TaskCallback<MediaUpload[]>() {
                    @Override
                    public void onTaskFailure() {
                        // The combined request failed, so every item, even one whose single upload
                        // worked, is marked failed and reported as failed.
                        for (Iterator<Media> iterator = media.iterator(); iterator.hasNext(); ) {
                            Media item = iterator.next();
                            repository.markFailed(item);
                        }

                        if (listener != null) {
                            listener.onUploadFinished(new Media[0], media.toArray(new Media[0]));
                        }
                    }

                    @Override
                    public void onTaskSuccess(MediaUpload[] result) {
                        final List<Media> succeeded = new ArrayList<>();
                        for (MediaUpload item : result) {
                            // Each returned upload is matched back to its item by storage path;
                            // results with an unknown path are skipped.
                            Media mediaItem = mediaByPath.get(item.s3Path);
                            if (mediaItem != null) {
                                repository.markUploaded(mediaItem, item.getId());
                                succeeded.add(mediaItem);
                                // Removing matched items leaves in media just the items that
                                // failed, either in their single upload or by getting no matching
                                // result.
                                media.remove(mediaItem);
                            }
                        }

                        for (Iterator<Media> iterator = media.iterator(); iterator.hasNext(); ) {
                            Media item = iterator.next();
                            repository.markFailed(item);
                        }

                        if (listener != null) {
                            listener.onUploadFinished(succeeded.toArray(new Media[0]), media.toArray(new Media[0]));
                        }
                    }
                };

                // One request lists every successful path under the given type and is flagged as
                // multiple.
                final PhotoRequest photoRequest = new PhotoRequest();
                photoRequest.photo = new ArrayList<>();
                for (String path : paths) {
                    PhotoRequest.PhotoUpload photo = new PhotoRequest.PhotoUpload();
                    photo.path = path;
                    photo.photoType = photoType;
                    photoRequest.photo.add(photo);
                }
                photoRequest.multiple = Boolean.TRUE;
                photoRequest.photoType = photoType;

                // Posts to resourcePath/id/photos under the client's base URL, with the request
                // converted to JSON.
                final HttpRequest request = new HttpRequest.RequestBuilder(apiClient.baseUrl, "{commType}/{commId}/{mediaType}",
                        HttpMethod.Post)
                        .pathParam("commType", (Object) resourcePath)
                        .pathParam("commId", Integer.valueOf(id))
                        .pathParam("mediaType", (Object) "photos")
                        .jsonBody(apiClient.payloadConverter.toJson(photoRequest))
                        .build();
                // The response is read as a MediaUpload array and passed on through
                // ArrayResponseCallback to callback.
                apiClient.requestClient.enqueue(request, MediaUpload[].class, new ArrayResponseCallback(apiClient, callback));
            }
        };

        // Starts one single upload per item; each callback stores the returned storage path on
        // success and, either way, counts down through runnable.
        for (final Media item : media) {
            final String resourcePath = session.getResourcePath();
            final int id = session.getId();
            final TaskCallback<String> callback = new TaskCallback<String>() {
                @Override
                public void onTaskFailure() {
                    runnable.run();
                }

                @Override
                public void onTaskSuccess(String s3Path) {
                    mediaByPath.put(s3Path, item);
                    runnable.run();
                }
            };
            api.uploadMedia(resourcePath, id, "photos", new CallUploadCallback(api, item, callback));
        }
    }

    /**
     * Each video is uploaded on its own with no shared counter, so each one gets its own
     * repository update and its own one-element onUploadFinished call.
     */
    private void uploadVideos(final Session session, final List<Media> media) {
        for (final Media item : media) {
            final String resourcePath = session.getResourcePath();
            final int id = session.getId();
            final TaskCallback<MediaUpload> callback = new TaskCallback<MediaUpload>() {
                @Override
                public void onTaskFailure() {
                    repository.markFailed(item);

                    if (listener != null) {
                        listener.onUploadFinished(new Media[0], new Media[]{item});
                    }
                }

                @Override
                public void onTaskSuccess(MediaUpload result) {
                    repository.markUploaded(item, result.getId());

                    if (listener != null) {
                        listener.onUploadFinished(new Media[]{item}, new Media[0]);
                    }
                }
            };
            // Unlike the photo path, the session path and id are also given to
            // MediaUploadCallback.
            api.uploadMedia(resourcePath, id, "videos", new MediaUploadCallback(api, item, resourcePath, id, callback));
        }
    }

    public final void uploadMedia(final Session session, Media.MediaType mediaType) {
        Logger.info("Start uploading %s", mediaType.name().toLowerCase());

        final List<Media> media = new ArrayList<>();
        // Pending items come before failed ones, so a run also retries earlier failures of this
        // type.
        media.addAll(repository.getItemsByStatusAndType(Media.MediaStatus.Pending, mediaType));
        media.addAll(repository.getItemsByStatusAndType(Media.MediaStatus.Failed, mediaType));

        // Items are marked uploading before any request starts.
        repository.setStatusForAll(media, Media.MediaStatus.Uploading);

        if (mediaType == Media.MediaType.Video) {
            uploadVideos(session, media);
        } else {
            // Any type other than Video and Photo is sent with the photo type "screenshot".
            uploadPhotos(session, mediaType == Media.MediaType.Photo ? "photo" : "screenshot", media);
        }

        if (listener != null) {
            listener.onUploadStarted(media.toArray(new Media[0]));
        }
    }
}
