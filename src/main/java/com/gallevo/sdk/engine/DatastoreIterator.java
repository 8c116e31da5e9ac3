/*
 * Walks the DataStore points of one type within a time range in batches of batchSize, keeping only
 * the current batch. hasNext fetches the next batch when the current one is used up and steps past
 * any point that shouldSkip rejects. next just returns the point at the cursor.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.DataPoint;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DatastoreIterator<T extends DataPoint> implements Iterator<T> {
    private final Class<T> type;
    private final DataStore store;
    private final int batchSize;
    private final long endMillis;
    private List<T> batch;
    private int position = 0;

    public DatastoreIterator(
            DataStore store, Class<T> type, long startMillis, long endMillis, int batchSize) {
        this.store = store;
        this.type = type;
        this.endMillis = endMillis;
        this.batchSize = batchSize;
        this.batch = store.query(type, startMillis, endMillis, batchSize);
    }

    // return false if we have reached the end of all batches
    private boolean ensureBatch() {
        if (this.batch == null) {
            return false;
        }
        // A new batch is fetched only once every point of a non-empty batch is consumed; an empty
        // batch ends iteration. The next query starts 1 ms after the last timestamp, so a last
        // point at 5000 gives 5001. This relies on query returning points in ascending timestamp
        // order.
        if (this.position == this.batch.size() && !this.batch.isEmpty()) {
            long nextBatchStart = this.batch.get(this.batch.size() - 1).timestamp + 1;
            if (nextBatchStart < this.endMillis) {
                this.batch = this.store.query(type, nextBatchStart, this.endMillis, this.batchSize);
                this.position = 0;
            }
        }
        return this.position < this.batch.size();
    }

    public int size() {
        return this.batch != null ? this.batch.size() : 0;
    }

    /**
     * next neither fetches the following batch nor applies shouldSkip, so it must follow a true
     * hasNext.
     */
    @Override
    public T next() {
        if (this.position >= this.batch.size()) {
            throw new NoSuchElementException("No datapoint to iterate");
        }
        return this.batch.get(this.position++);
    }

    @Override
    public boolean hasNext() {
        while (ensureBatch() && shouldSkip(this.batch.get(this.position))) {
            this.position++;
        }
        return ensureBatch();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove not supported when iterating datastore");
    }

    protected boolean shouldSkip(T datapoint) {
        return false;
    }
}
