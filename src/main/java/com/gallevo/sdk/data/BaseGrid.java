/*
 * A 1x1 degree cell is identified by the floor of a point's latitude and longitude, and holds a
 * byte blob with fetch and update times. loadGridData first asks the data store for the cell. On a
 * hit it copies the stored blob and calls back at once. On a miss it launches scheduler work that
 * runs fetchGisData, then inserts the grid or saves a default grid, and posts the result to the
 * callback through TaskRunner. Subclasses supply the endpoint, path, headers and default blob.
 */
package com.gallevo.sdk.data;

import android.content.Context;

import com.gallevo.sdk.engine.BaseGridDataStore;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.engine.ValueCallback2;
import com.gallevo.sdk.manager.Scheduler;
import com.gallevo.sdk.utilities.HttpHelper;
import com.gallevo.sdk.utilities.HttpResult;
import com.gallevo.sdk.utilities.SdkUtils;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.net.HttpURLConnection;

import kotlinx.coroutines.Job;

import okhttp3.Headers;

/**
 * Common grid data container.
 *
 * GIS grids are 1x1 degree square blocks.
 */
public abstract class BaseGrid {

    public interface GridCallback {
        void onComplete(boolean success);
    }

    public final long latitudeIndex;
    public final long longitudeIndex;
    public long fetchTimestamp;
    public long updateTimestamp;
    public byte[] blobData;

    public BaseGrid(GPS point) {
        // Math.floor rather than a plain cast, so negative coordinates fall into the cell below:
        // latitude 37.7 gives 37, but longitude -122.4 gives -123 where a cast would give -122.
        this.latitudeIndex = (long) Math.floor(point.latitude);
        this.longitudeIndex = (long) Math.floor(point.longitude);
    }

    public BaseGrid(long latitudeIndex, long longitudeIndex, long fetchTimestamp, byte[] blobData) {
        this.latitudeIndex = latitudeIndex;
        this.longitudeIndex = longitudeIndex;
        this.fetchTimestamp = fetchTimestamp;
        // A grid rebuilt from stored values keeps its original fetch time, but its update time is
        // reset to now.
        this.updateTimestamp = SdkClock.getCurrentTime();
        this.blobData = blobData;
    }

    /**
     * Takes the grid's blobData from the data store if it is there; otherwise downloads it
     * in the background and stores it.
     *
     * The callback is notified whether the grid data is available.
     */
    public void loadGridData(
            final Context context,
            BaseGridDataStore dataStore,
            Scheduler scheduler,
            final String token,
            final GridCallback callback
    ) {
        // A non-null result from the store counts as a cached copy of this cell, and only its blob
        // is taken.
        BaseGrid grid = dataStore.touchGrid(this);
        if (grid != null) {
            blobData = grid.blobData;
            callback.onComplete(true);
            return;
        }

        // The main-looper check runs only on the miss path, after the cache lookup has returned.
        SdkUtils.assertOnMainLooper();
        final Context appContext = context.getApplicationContext();
        scheduler.launch(new ValueCallback2<Job>() {
            @Override
            public void onValue(Job singleThreadContext) {
                // On success fetchGisData has already written blobData and both timestamps on this
                // instance before it is inserted.
                boolean success = fetchGisData(BaseGrid.this, context, token);

                if (success) {
                    SdkLogger.debug("BaseGrid$1", "run", "Data fetched for grid " + BaseGrid.this);
                    // If the insert fails, blobData is set to null, while success still holds the
                    // fetch result passed to the callback.
                    if (!dataStore.insertPoint(BaseGrid.this)) {
                        SdkLogger.debug("BaseGrid$1", "run", "Error saving grid data. Ignoring");
                        blobData = null;
                    }
                } else {
                    dataStore.saveDefaultGrid(BaseGrid.this);
                    SdkLogger.debug("BaseGrid$1", "run", "Data fetch unsuccessful for grid " + BaseGrid.this);
                }
                TaskRunner.post(appContext, new GridResultNotifier(callback, success));
            }
        });
    }

    /**
     * Status 200 stores the response body, and status 400 stores the subclass default blob. Both
     * count as success and stamp both times with now. Any other status returns false and leaves
     * the blob and timestamps as they were.
     */
    static boolean fetchGisData(BaseGrid baseGrid, Context context, String token) {
        SdkLogger.debug("BaseGrid", "fetchGisData", "Downloading GisGrid for (%d,%d)",
                baseGrid.latitudeIndex, baseGrid.longitudeIndex);

        HttpResult httpResPonse = HttpHelper.getWithHeaders(
                baseGrid.getGisEndpoint(),
                context,
                baseGrid.getRequestPath(),
                token,
                baseGrid.getRequestHeaders());
        if (httpResPonse.statusCode == HttpURLConnection.HTTP_OK) {
            baseGrid.blobData = httpResPonse.body;
            baseGrid.updateTimestamp = baseGrid.fetchTimestamp =  SdkClock.getCurrentTime();
            return true;
        } else if (httpResPonse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST){
            SdkLogger.debug("BaseGrid", "fetchGisData", "Blob download failed, using default blob");
            baseGrid.blobData = baseGrid.getDefaultBlob();
            baseGrid.updateTimestamp = baseGrid.fetchTimestamp =  SdkClock.getCurrentTime();
            return true;
        }
        return false;
    }

    protected abstract String getGisEndpoint();

    protected abstract String getRequestPath();

    public abstract byte[] getDefaultBlob();

    protected abstract Headers getRequestHeaders();

    /**
     * Only the exact class and the two cell indices count, so blob and timestamps are ignored, and
     * two subclasses covering the same cell are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BaseGrid baseGrid = (BaseGrid) o;

        if (latitudeIndex != baseGrid.latitudeIndex) {
            return false;
        }
        if (longitudeIndex != baseGrid.longitudeIndex) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int the same way as Long.hashCode, then the two are combined
        // with the usual 31 multiplier.
        int result = (int) (latitudeIndex ^ (latitudeIndex >>> 32));
        result = 31 * result + (int) (longitudeIndex ^ (longitudeIndex >>> 32));
        return result;
    }
}
