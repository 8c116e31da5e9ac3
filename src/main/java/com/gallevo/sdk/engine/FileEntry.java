/*
 * Describes one file (path, compression and encryption flags, size and timestamp) as a read-only
 * value that can be sent through an Android Parcel. writeToParcel and the private Parcel
 * constructor must keep the same field order (path, compressed, encrypted, size, timestamp), or
 * values land in the wrong fields.
 */
package com.gallevo.sdk.engine;

import android.os.Parcel;
import android.os.Parcelable;

public class FileEntry implements Parcelable {

    private String path;
    private boolean compressed;
    private boolean encrypted;
    private long size;
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        // Booleans travel as the ints 1 and 0; on reading, any nonzero int becomes true.
        dest.writeInt(this.compressed ? 1 : 0);
        dest.writeInt(this.encrypted ? 1 : 0);
        dest.writeLong(this.size);
        dest.writeLong(this.timestamp);
    }

    public FileEntry(String path, boolean compressed, boolean encrypted, long size, long timestamp) {
        this.compressed = compressed;
        this.encrypted = encrypted;
        this.size = size;
        this.timestamp = timestamp;
        this.path = path;
    }

    private FileEntry(Parcel in) {
        this.path = in.readString();
        this.compressed = in.readInt() != 0;
        this.encrypted = in.readInt() != 0;
        this.size = in.readLong();
        this.timestamp = in.readLong();
    }

    /**
     * Android looks up this static CREATOR to rebuild instances; newArray returns an array of
     * nulls of the requested length.
     */
    public static final Parcelable.Creator<FileEntry> CREATOR = new Parcelable.Creator() {
        @Override
        public FileEntry createFromParcel(Parcel in) {
            return new FileEntry(in);
        }

        @Override
        public FileEntry[] newArray(int size) {
            return new FileEntry[size];
        }
    };
}
