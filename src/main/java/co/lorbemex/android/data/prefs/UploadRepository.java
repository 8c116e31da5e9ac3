/*
 * Keeps the list of media picked for upload, both in memory and as a JSON array in a
 * SharedPreferences file per company. It also turns picked photos and videos into cached files
 * with thumbnails. Each public operation calls load first, which fills the in-memory list from
 * storage only while the list is empty, then changes the list and calls save to write it back.
 * Thumbnail work reports its outcome through local broadcasts or a TaskCallback, and ids come from
 * a persisted counter.
 */
package co.lorbemex.android.data.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.common.util.FileUtils2;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.image.ImageTarget;
import co.lorbemex.android.libs.image.RequestCreator;
import co.lorbemex.android.libs.json.JsonSerializer;
import co.lorbemex.android.libs.logging.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class UploadRepository {

    private final SharedPreferences preferences;
    private final JsonSerializer serializer = new JsonSerializer();
    /**
     * A static weak handle, so holding it does not keep the repository or its context alive.
     */
    public static WeakReference<UploadRepository> instance;

    public final Context context;
    /**
     * The in-memory cache of stored media, which also serves as the shared lock for load, save and
     * findByMediaId.
     */
    public final List<Media> items;

    public UploadRepository(Context context) {
        // Keeps the application context so the repository does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.items = new ArrayList<>();
        this.preferences = context.getSharedPreferences(String.format("co.lorbemex.android.preferences.%s", ServiceLocator.getConfig().companyId), Context.MODE_PRIVATE);
    }

    /**
     * For example, photoPrefix(3) gives "photo_3_".
     */
    public static String photoPrefix(int id) {
        return "photo_" + id + "_";
    }

    public final Media findByMediaId(Integer mediaId) {
        load();

        synchronized (items) {
            for (Media item : items) {
                // Items with no server media id yet are skipped, and a null argument never
                // matches.
                if (item.mediaId != null && item.mediaId.equals(mediaId)) {
                    return item;
                }
            }
        }

        return null;
    }

    public final List<Media> getItemsByStatusAndType(Media.MediaStatus status, Media.MediaType type) {
        List<Media> list = new ArrayList<>();

        load();
        for (Media it : items) {
            if (it.status.equals(status) &&
                    it.type.equals(type)) {
                list.add(it);
            }
        }

        return list;
    }

    /**
     * The original is scaled to 960x960 and not cached on disk; OriginalPhotoTarget saves it and
     * then makes the thumbnail.
     */
    public final void convertPhoto(final Uri uri, final int index) {
        ImageTarget callback = new OriginalPhotoTarget(this, index);
        RequestCreator.create(context)
                .load(uri)
                .disableDiskSave()
                .resize(960, 960)
                .into(callback);
    }

    public final void removeWithStatus(Media.MediaStatus status) {
        load();

        // Removes through the iterator, since removing from the list inside a for-each loop would
        // throw ConcurrentModificationException.
        Iterator<Media> iterator = items.iterator();

        while (iterator.hasNext()) {
            Media media = iterator.next();
            if (media.status.equals(status)) {
                // Files are deleted before the entry is dropped, so cached copies do not outlive
                // their record.
                deleteFiles(media);
                iterator.remove();
            }
        }

        save();
    }

    /**
     * Changes every item currently in status to newStatus and saves once at the end.
     */
    public final void updateStatus(Media.MediaStatus status, Media.MediaStatus newStatus) {
        load();

        for (Media it : items) {
            if (it.status.equals(status)) {
                it.status = newStatus;
            }
        }

        save();
    }

    public final void markFailed(Media media) {
        load();

        for (Media it : items) {
            // Items are matched by local id, not by object identity, so a copy of the media works
            // as well.
            if (media.localId.equals(it.localId)) {
                it.status = Media.MediaStatus.Failed;
            }
        }

        save();
    }

    public final void markUploaded(Media media, int mediaId) {
        load();

        for (Media it : items) {
            if (media.localId.equals(it.localId)) {
                // Records the server id so that findByMediaId can find the item afterwards.
                it.mediaId = mediaId;
                it.status = Media.MediaStatus.Uploaded;
            }
        }

        save();
    }

    /**
     * Resizes the file to 480 by 480 and saves it to the cache with the prefix
     * "photo_tn_<index>_". A posted task then adds a Selected Media entry or rejects it, and the
     * result is announced by local broadcast.
     */
    public final void createThumbnail(final String filePath, final int index, final Media.MediaType type) {
        RequestCreator.create(context)
                .load(filePath)
                .disableDiskSave()
                .resize(480, 480)
                .into(new ImageTarget() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        File cacheDir = context.getCacheDir();
                        String thumbnailPrefix = "photo_tn_" + index + "_";
                        String thumbnailPath = FileUtils2.saveBitmapToTempFile(cacheDir, thumbnailPrefix, bitmap);
                        Logger.debug("converted thumbnail %s", thumbnailPath);
                        // A failed save ends here with a convert-failed broadcast and no Media
                        // entry.
                        if (thumbnailPath == null) {
                            Intent intent = BroadcastHelper.createConvertFailedIntent(Media.MediaType.Photo, index);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            return;
                        }

                        String filename = filePath;
                        String thumbnailFilename = thumbnailPath;
                        int itemIndex = index;
                        Media.MediaType mediaType = type;
                        final Media media = Media.create(itemIndex, mediaType, Media.MediaStatus.Selected, filename, thumbnailFilename);
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // Photos are capped at four Selected items. With four already
                                // selected, a new result has its cached files deleted and a
                                // convert-failed broadcast is sent; with three, it is added. Other
                                // media types are not capped.
                                if (mediaType == Media.MediaType.Photo &&
                                        4 <= getItemsByStatusAndType(Media.MediaStatus.Selected, Media.MediaType.Photo).size()) {
                                    deleteFiles(media);
                                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                                    Intent intent = BroadcastHelper.createConvertFailedIntent(mediaType, itemIndex);
                                    manager.sendBroadcast(intent);
                                } else {
                                    add(media);
                                    Logger.debug("set bitmap [%d] photos", countItems(Media.MediaStatus.Selected, mediaType));
                                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                                    // The success broadcast picks its action by media type and
                                    // carries the index as local_id.
                                    Intent intent = new Intent(mediaType == Media.MediaType.Photo ? "co.lorbemex.broadcast.photo.converted" : "co.lorbemex.broadcast.screenshot.converted");
                                    intent.putExtra("local_id", itemIndex);
                                    manager.sendBroadcast(intent);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // On a load error the source file itself is deleted, without checking that
                        // it lies in the cache.
                        FileUtils2.deleteFile(filePath);
                        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                        Intent intent = BroadcastHelper.createConvertFailedIntent(type, index);
                        manager.sendBroadcast(intent);
                        return;
                    }
                });
    }

    /**
     * Runs on the calling thread: it checks the file, builds a mini thumbnail, takes a new id and
     * stores a Selected video entry, then reports the id through the callback.
     */
    public final void createVideoThumbnail(String filePath, TaskCallback<Integer> callback) {
        File file = new File(filePath);
        // A missing path or a directory fails at once, without consuming an id.
        if (!file.isFile()) {
            callback.onTaskFailure();
            return;
        }

        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        int localId = nextId();
        String thumbnailPath = null;
        // A null bitmap still lets the video be added, with a null thumbnail path.
        if (bitmap != null) {
            String thumbnailPrefix = "video_tn_" + localId + "_";
            thumbnailPath = FileUtils2.saveBitmapToTempFile(context.getCacheDir(), thumbnailPrefix, bitmap);
            // The bitmap is recycled once saved, so its pixels are freed right away.
            bitmap.recycle();
        } else {
            Logger.warn("Couldn't make video thumbnail");
        }

        Media media = Media.create(localId, Media.MediaType.Video, Media.MediaStatus.Selected, filePath, thumbnailPath);
        add(media);
        callback.onTaskSuccess(localId);
    }

    /**
     * Sets the status on the given objects. The change reaches storage only for objects that are
     * also in items, such as those returned by getItemsByStatusAndType. Null entries are skipped.
     */
    public final void setStatusForAll(List<Media> list, Media.MediaStatus status) {
        load();

        for (Media it : list) {
            if (it == null) {
                continue;
            }

            it.status = status;
        }

        save();
    }

    /**
     * Uses the same limit of four as the photo cap in createThumbnail.
     */
    public final boolean hasEnoughPhotos() {
        return 4 <= countItems(Media.MediaStatus.Selected, Media.MediaType.Photo);
    }

    public final int countItems(Media.MediaStatus status, Media.MediaType type) {
        load();

        int count = 0;
        for (Media it : items) {
            if (it.status.equals(status) &&
                    it.type.equals(type)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Deletes all cached files and empties the list, so save removes the stored array. It then
     * resets the id counter, so the next nextId returns 1, and drops the stored session id.
     */
    public final void clear() {
        load();

        for (Media item : items) {
            deleteFiles(item);
        }
        items.clear();
        save();

        preferences
                .edit()
                .remove("co.lorbemex.android.upload.repository.next.id")
                .apply();

        preferences
                .edit()
                .remove("co.lorbemex.android.upload.repository.session.id")
                .apply();
    }

    public final void deleteFiles(Media media) {
        File cacheDir = context.getCacheDir();
        // Only files that lie inside the app cache directory are deleted, so a source file
        // elsewhere, such as a picked video, is left in place.
        if (FileUtils2.isFileInDirectory(media.filename, cacheDir)) {
            FileUtils2.deleteFile(media.filename);
        }
        if (FileUtils2.isFileInDirectory(media.thumbnailFilename, cacheDir)) {
            FileUtils2.deleteFile(media.thumbnailFilename);
        }
    }

    public final void save() {
        synchronized (items) {
            // An empty list removes the key instead of writing an empty array, so the next load
            // finds nothing.
            if (items.isEmpty()) {
                preferences.edit().remove("co.lorbemex.android.upload.repository").apply();
            } else {
                String saveValue = serializer.toJsonAs(items.toArray(), Media[].class);
                Logger.debug((Object) saveValue);
                // commit writes synchronously and reports failure; on failure the same value is
                // handed to apply as a second, asynchronous attempt.
                if (!preferences.edit().putString("co.lorbemex.android.upload.repository", saveValue).commit()) {
                    preferences.edit().putString("co.lorbemex.android.upload.repository", saveValue).apply();
                }
            }
        }
    }

    /**
     * Loads first so the new item is appended to the stored list rather than replacing it.
     */
    final void add(Media item) {
        load();
        items.add(item);
        save();
    }

    public final void load() {
        synchronized (items) {
            // Storage is read only while the list is empty; once the list is filled, the in-memory
            // copy is the source of truth until it is emptied again.
            if (items.isEmpty()) {
                Media[] medias = serializer.parseJson(preferences.getString("co.lorbemex.android.upload.repository", null), Media[].class);
                if (medias != null) {
                    items.addAll(Arrays.asList(medias));
                }
            }
        }
    }

    /**
     * Reads the stored counter, adds one and commits, repeating until the commit succeeds. For
     * example, a stored 5 returns 6 and stores 6, and a missing key gives 1.
     */
    public final int nextId() {
        int value;
        do {
            value = 1 + preferences.getInt("co.lorbemex.android.upload.repository.next.id", 0);
        } while (!preferences.edit().putInt("co.lorbemex.android.upload.repository.next.id", value).commit());
        return value;
    }
}
