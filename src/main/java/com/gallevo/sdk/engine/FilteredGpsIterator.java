/*
 * Datastore iterator over GPS points that can drop low-accuracy fixes and remembers the last point
 * returned by next.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.GPS;

public class FilteredGpsIterator<T extends GPS> extends DatastoreIterator {
    private final boolean filterLowAccuracy;
    private T current;

    public FilteredGpsIterator(DataStore store, long startMillis, long endMillis, int batchSize,
                               boolean filterLowAccuracy, Class<T> type) {
        super(store, type, startMillis, endMillis, batchSize);
        this.filterLowAccuracy = filterLowAccuracy;
        this.current = null;
    }

    /**
     * A point is skipped only when filtering is on and horizontalAccuracy is above 65; a value of
     * exactly 65 is kept.
     */
    @Override
    protected boolean shouldSkip(DataPoint datapoint) {
        GPS gps = (GPS) datapoint;
        return this.filterLowAccuracy && gps.horizontalAccuracy > 65;
    }

    /**
     * Null until next has been called.
     */
    public T getCurrent() {
        return this.current;
    }

    @Override
    public T next() {
        this.current = (T) super.next();
        return this.current;
    }
}
