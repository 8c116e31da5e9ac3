/*
 * Keeps a report's video fragments keyed by path in insertion order. It also holds one random
 * bundle id per instance and the pixel stride of their frames. Being serializable, it travels
 * inside SendBundleInfo.
 */
package com.jalvibex.library.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The video fragments of a report, by fragment path, in the order they were made. */
public class PersistentCompositeVideoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Made anew for each instance. Deserializing restores the stored id, because the field is
     * serialized.
     */
    private final String bundleId = UUID.randomUUID().toString();
    private final LinkedHashMap<String, VideoInfoItem> items = new LinkedHashMap<>();
    /** Bytes a pixel in the fragments' frames. */
    private int pixelStride;

    public VideoInfoItem get(String path) {
        return items.get(path);
    }

    /**
     * Putting an existing path replaces its item but keeps its original place in the order.
     */
    public void put(String path, VideoInfoItem item) {
        items.put(path, item);
    }

    /**
     * A live view, so changes to the map show through it.
     */
    public Set<Map.Entry<String, VideoInfoItem>> getEntries() {
        return items.entrySet();
    }

    /**
     * A fresh list, so callers may change it without touching the map.
     */
    public ArrayList<String> getKeys() {
        return new ArrayList<>(items.keySet());
    }

    public int getPixelStride() {
        return pixelStride;
    }

    public void setPixelStride(int pixelStride) {
        this.pixelStride = pixelStride;
    }

    public String getBundleId() {
        return bundleId;
    }
}
